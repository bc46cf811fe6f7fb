package com.syrorio.jts.core;

import com.syrorio.jts.util.Log;

/** 
 * A log together with a time stamp and a use count.
 */ 

class RecoveringLog
{
    Log _log;
    long _time;
    int _count;

    /**
     * Pairs a log with the supplied time; the use count starts at zero.
     */
    RecoveringLog(long timestamp,
		  Log log)
    {
	_log = log;
	_time = timestamp;
	_count = 0;
    }
}
