package com.syrorio.jts.util;

import java.util.Date;

/**
* Manages timer events on a single background thread.  An event includes
* an instance of TimerEventHandler and data to use when handling the event.
* The actual behavior associated with the event is determined by the
* specific TimerEventHandler.
*/

public final class TimerManager implements Runnable {

  /**
   * Read once when the class loads.
   */
  private static final boolean _debug = (System.getProperty("com.syrorio.jts.dbgTIMER") != null);

  private final String _name;
  private final Thread _thread;
  private EventItem _handlers;
  private boolean _alive;


  /**
  * Construct the timer service.  Each instance starts its own daemon
   * thread; registerTimer() and recallTimer() only manipulate event lists.
   *
   * The name is used for the thread and returned by toString().
  */
  public TimerManager(String name) {

    _name = name;
    _handlers = null;
    _alive = true;
    _thread = new Thread(this, name);

    // A daemon thread does not keep the JVM running.
    _thread.setDaemon(true);

    _thread.start();
  }


  public String toString() { return _name; }


  public synchronized void stopTimer() {

    _alive = false;

    notify();
  }


  /**
  * Add a timer event to the timer service.
  * @param handler The event callback to be invoked.
  * @param timeout Number of milliseconds until the timer expires.
  * @param data Instance specific data to pass to event callback when invoked.
  */
  public synchronized void registerTimer(TimerEventHandler handler,
                                         long timeout,
                                         Object data) {

    // The timeout is relative: at time 1,000,000 a timeout of 500 fires at 1,000,500.
    long timestamp = System.currentTimeMillis() + timeout;
    EventItem newItem = new EventItem(handler, timestamp, data);
    EventItem curItem, priorItem;

    if (_debug) dp("registerTimer for " + new Date(timestamp).toString());

    if (_handlers == null) {

      if (_debug) dp("register first item");

      _handlers = newItem;

      notify();

      return;
    }

    // look for single list entry with the same timestamp value or where
    // this entry should be inserted

    priorItem = null;

    curItem = _handlers;

    do {

      if ((curItem._time) == timestamp) {

        if (_debug) dp("register item with same time");

        curItem.insert(newItem);

        return;
      }
      else if ((curItem._time) > timestamp) {

        if (_debug) dp("register item in middle");

        insertInChain(priorItem, newItem);

        // Only a new head changes when the thread must wake. Same-time and later inserts leave its
        // wait valid.
        if (priorItem == null) notify();

        return;
      }

      priorItem = curItem;

      curItem = curItem._nextChain;

    } while (curItem != null);

    // append to end of list

    if (_debug) dp("register item last");

    insertInChain(priorItem, newItem);
  }


  /**
  * Remove the first entry registered for the given event handler.
  * @param handler The handler for which to terminate.
  */
  public synchronized void recallTimer(TimerEventHandler handler) {

    if (_debug) dp("recallTimer");

    EventItem priorItem = null, curItem = _handlers;

    // Every entry of each time is compared; only the handler's own entry is removed.
    while (curItem != null) {

      for (EventItem priorTime = null, item = curItem; item != null; priorTime = item, item = item._nextTime) {

        if (item._handler != handler) continue;

        if (priorTime != null) priorTime._nextTime = item._nextTime;

        else {

          if (_debug) dp("remove from chain");

          removeInChain(priorItem, curItem);

          // the next entry of the same time takes its place in the chain
          if (item._nextTime != null) insertInChain(priorItem, item._nextTime);

          if (priorItem == curItem) notify();
        }

        return;
      }

      priorItem = curItem;

      curItem = curItem._nextChain;
    }
  }


  /**
  * Thread loop waits until the next event is scheduled to occur and then
  * fires event notification.  If the first entry for a particular time
  * contains links (nextTime) to other entries with the same time value,
  * all of those events are notified as well.
  */
  public void run() {

    EventItem curItem;

    while (true) {

      curItem = getNextEvent();

      // The flag is read only after getNextEvent() returns, and events just taken are then
      // dropped.
      if (_alive == false) break;

      while (curItem != null) {

        if (_debug) dp("notify item " + curItem._data);

        // Catching Throwable keeps one failing handler from ending this thread and from skipping
        // the rest of the same-time entries.
        try { curItem._handler.handleTimerEvent(curItem._data); }
        catch (Throwable e) {}

        curItem = curItem._nextTime;

      }

    }// end while
  }


  private static final class EventItem {

    EventItem _nextChain;// next entry with a NOT equal time value
    EventItem _nextTime;// next entry with an equal time value
    TimerEventHandler _handler;
    long _time;// time to fire event
    Object _data;// data passed to delegate when event fires

    EventItem(TimerEventHandler handler, long timestamp, Object data) {
      _nextChain = null; _nextTime = null;
      _handler = handler; _time = timestamp; _data = data;
    }

    // add a list entry with the same time value

    void insert(EventItem newItem) {
      // The new entry goes right after the chain head, so entries A, B, C registered for one time
      // fire as A, C, B.
      newItem._nextTime = _nextTime;
      _nextTime = newItem;
    }
  }


  private void insertInChain(EventItem priorItem, EventItem newItem) {

    if (priorItem == null) {

      newItem._nextChain = _handlers;
      _handlers = newItem;
    }
    else {

      EventItem tempNext = priorItem._nextChain;

      priorItem._nextChain = newItem;
      newItem._nextChain = tempNext;
    }
  }


  // unlink an entry (together with its same-time entries) from the chain

  private EventItem removeInChain(EventItem priorItem, EventItem targetItem) {

    EventItem tempNext = targetItem._nextChain;

    // Only _nextChain is cleared; _nextTime is kept so run() can walk the same-time entries.
    targetItem._nextChain = null;

    if (priorItem == null) _handlers = tempNext;
    else priorItem._nextChain = tempNext;

    return targetItem;
  }


  // blocks until the head of the chain is due and returns it
  private synchronized EventItem getNextEvent() {

    long curTime;

    while (true) {

      try {

        // stopTimer() ends the wait; run() then reads the flag and stops.
        if (_alive == false) return null;

        if (_handlers != null) {

          curTime = System.currentTimeMillis();

          if (curTime >= _handlers._time)
            return removeInChain(null, _handlers);

          // The wait is positive because curTime is below the head's time. A notify from
          // registerTimer() wakes it early so an earlier new head is picked up.
          wait(_handlers._time - curTime);
        }
        else {

          wait();
        }

      } catch (InterruptedException e) {}
    }
  }


  private static void dp(String str) {
    System.out.println("JTS_TimerMangr - " + str);
  }
}
