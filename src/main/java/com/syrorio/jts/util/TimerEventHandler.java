/*
 * Callback that takes the id of a timer event to handle.
 */
package com.syrorio.jts.util;

public interface TimerEventHandler
{
	void handleTimerEvent(Object timerId);
}
