package com.syrorio.jts.core;

import com.syrorio.jts.util.Log;
import com.syrorio.jts.util.LogException;
import com.syrorio.jts.util.LogRecord;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.transaction.SystemException;

/**
 * Background cleanup:
 *  - Flush the transaction log periodically. Interrupted for orderly
 *     shutdown...
 *  - Clear queued logs: prepared XID's that were completed, or that are
 *     no longer known to the TM, are counted as resolved; XID's still in use
 *     are transferred to the current log. A log is deleted once all of its
 *     prepared XID's are resolved.
 */

class LogMonitor implements Runnable
{
    /**
     * Read once at class load from the JTSDebug property; JtsDebug.setDebug changes them later.
     */
    public static boolean _debug = JtsDebug.haveDebug('L');
    public static boolean _dump = JtsDebug.haveDebug('S');

    boolean _waiting;
    boolean _notified;
    TransactionManagerImpl _tm;
    Vector _logs;

    LogMonitor(TransactionManagerImpl tm)
    {
	_tm = tm;
	_logs = new Vector();
	_waiting = false;
    }

    private synchronized boolean waitForCleanup()
    {
	// Queued logs are handled at once instead of after the 15-second wait.
	if (!_logs.isEmpty()) {
	    return false;
	}
	_waiting = true;
	_notified = false;
	try {
	    // notifyCleanup wakes this early; a timeout just runs another flush pass.
	    wait(15 * 1000L);
	    return false;
	} catch (InterruptedException ie) {
	    return true;
	} finally {
	    _waiting = false;
	}
    }

    /**
     * Returns true only when the monitor thread was waiting and is being woken.
     */
    synchronized boolean notifyCleanup(Log log)
    {
	_logs.add(log);
	if (_waiting) {
	    _notified = true;
	    notify();
	    return true;
	}
	return false;
    }

    private boolean clearLog(Log log)
    {
	boolean out = false;
	try {
	    int cntRec = 0;
	    int cntDel = 0;
	    Enumeration records;
	    LogRecord logRec;
	    Hashtable xids = new Hashtable();
	    log.close();
	    log.reOpenForRead();
	    records = log.getRecords(true);
	    while (records.hasMoreElements()) {
		logRec = ((LogRecord)records.nextElement());
		switch(logRec.getType()) {
		    case LogRecord.TYPE_XID_DONE:	// "DONE"
			// A DONE record resolves a prepared XID seen earlier. Keys match by
			// GlobalTransactionID.equals, which ignores branch flag and branch.
			if (null != xids.remove(GlobalTransactionID.newLocalXID(logRec))) {
			    cntDel++;
			}
			break;
		    case LogRecord.TYPE_ROOT_PREPARED:	// "ROOT"
		    case LogRecord.TYPE_SUBC_PREPARED:	// "SDBP"
			// Records of one XID, such as those of several branches, count once, as the map
			// holds them once.
			if (null == xids.put(GlobalTransactionID.newLocalXID(logRec), logRec)) {
			    cntRec++;
			}
			break;
		}
	    }
	    Enumeration keys = xids.keys();
	    while (keys.hasMoreElements()) {
		GlobalTransactionID xid = ((GlobalTransactionID)keys.nextElement());
		// An XID the TM no longer knows counts as resolved.
		if (_tm.haveTransactionXid(xid) == false) {
		    cntDel++;
		    continue;
		}
		logRec = (LogRecord)xids.get(xid);
		try {
		    // Still in use, so it is copied to the current log. On failure it stays unresolved and
		    // the log is kept.
		    _tm.logInsert(logRec, false);
		    cntDel++;
		} catch (SystemException sex) {
		    _tm.reportError(
			"Unable to transfer LogRecord from "
			    + log.getName()
			    + " " + xid.toString()
			    + "; Exception is " + sex.toString());
		    if (_dump) {
			sex.printStackTrace();
		    }
		}
	    }
	    // The log is deleted only when every prepared XID was resolved. An exception leaves out
	    // false and keeps the log.
	    out = cntDel == cntRec;
	    if (_debug) {
		dp("Removed " + cntDel + " of " + cntRec + " XIDs from " + log.getName());
	    }
	} catch (IOException ie) {
	    _tm.reportError(
		"Error clearing log " + log.getName() +  "; Exception is " + ie.toString());
	    if (_debug) {
		dp(" " + ie);
	    }
	} catch (LogException le) {
	    _tm.reportError(
		"Error clearing log " + log.getName() +  "; Exception is " + le.toString());
	    if (_debug) {
		dp(" " + le);
	    }
	} finally {
	    if (out) {
		if (_debug) {
		    dp("Delete " + log.getName()
			+ " free mem: " + Runtime.getRuntime().freeMemory()
			+ " total mem: " + Runtime.getRuntime().totalMemory()
			    );
		}
		log.delete();
	    }
	}
	return out;
    }

    // Runs until interrupted; wakes every 15 seconds or when a log is queued for cleanup.
    public void run()
    {
	if (_debug) {
	    dp("BGThread Start");
	}
	while (true) {
	    if (waitForCleanup()) {
		if (_debug) {
		    dp("BGThread Interrupted");
		}
		if (_debug) {
		    dp("BGThread Stop");
		}
		return;
	    }
	    if (_tm.logFlush() && _debug) {
		dp("BGThread Flushed Log");
	    }
	    if (!_logs.isEmpty()) {
		if (_debug) {
		    dp("BGThread Cleanup");
		}
		while (!_logs.isEmpty()) {
		    // Logs queued while cleaning are drained in this same pass.
		    clearLog( (Log) _logs.remove(0) );
		}
	    }
	}
    }

    private static void dp(String str)
    {
	System.out.println("JTS_LogMonitor - " + str);
    }
}
