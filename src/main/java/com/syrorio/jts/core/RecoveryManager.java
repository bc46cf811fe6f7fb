package com.syrorio.jts.core;

import com.syrorio.jts.api.XAResourceHandleMapper;
import com.syrorio.jts.util.LinkList;
import com.syrorio.jts.util.Log;
import com.syrorio.jts.util.LogException;
import com.syrorio.jts.util.LogRecord;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CosTransactions.Resource;
import org.omg.CosTransactions.Status;

/**
 * RecoveryManager processes the recovery logs to determine the outcome of
 * interrupted transactions and propagates it to all involved resources.
 * 
 * Recovery runs in a separate thread and uses several recovery "worker"
 * threads to get the job done faster. Logs are kept sorted by the time
 * stamp they were added with and are processed oldest first.
 */
class RecoveryManager implements Runnable
{
	public static boolean _debug = JtsDebug.haveDebug('R');
	public static boolean _dump  = JtsDebug.haveDebug('S');

	private XAResourceHandleMapper _resmapper;


	// recovery in progress
	TransactionManagerImpl _tm;			// main tm class
	private LinkList	   _logs;       // Logs to be processed
	private Hashtable	   _transactions;	// Recovering transactions
	private Enumeration    _recoveryTrans;      // transactions handed to the workers
	private Hashtable      _xaresources;        // XARes for local XA res
	                                            // only used during rec
	private Hashtable      _resourceRecTrans;   // for replay_completion.

	// Transactions to retry (after delay) populated by threads,
	// read by RecoveryWorker.
	private LinkList  _retryTrans;

	// a copy of _retryTrans used for processing above.
	private LinkList  _retryQueue;

	private boolean   _autoRecovery;
	private boolean   _recoveryDone;	// set after the logs are processed
	private boolean   _recoveryDoneLogs;	// set after startup logs are done
	private int       _maxWorkers;		// number of workers to start
	private int 	  _numWorkers;      // number of current running workers.


	/**
	 * Recovery does not start here. _recoveryTrans stays null until step 3 hands transactions to
	 * the workers; while it is null, getRecoveringTransaction serves the retry queue instead.
	 */
	RecoveryManager(TransactionManagerImpl tm, XAResourceHandleMapper mapper, int maxworkers)
	{
		_tm              =  tm;
		_resmapper       =  mapper;

		_logs            =  new LinkList();
		_transactions    =  new Hashtable();
		_recoveryTrans   =  null;		// inactive till recovery starts..

		_xaresources     =  new Hashtable();
		_resourceRecTrans=  new Hashtable();
		_autoRecovery    =  true;

		_recoveryDone    =  false;
		_recoveryDoneLogs=  false;
		_maxWorkers		 =  maxworkers;
		_numWorkers		 =  0;
	}

	//*********************************************************************************

	void addLog(long timestamp, Log log) throws LogException
	{
		if (_debug)
			dp("Add Log: " + log.getName());
		//
		// Insert into LinkList (logs) sorted by timestamp.
		int pos;
		// The new log goes before the first log with a strictly later time stamp, so equal stamps
		// keep their insertion order. For example, adding 7 to stamps 5,7,7 gives position 3,
		// after both 7s.
		for (pos=0; pos<_logs.size(); pos++)
			if (((RecoveringLog)_logs.get(pos))._time > timestamp)
				break;
		_logs.add(pos, new RecoveringLog(timestamp, log));
	}

	/**
	 * With wait set, the logs are processed on the caller's thread. Any retries are then passed to
	 * a background thread, so the caller never sleeps through a retry delay.
	 */
	void recover(boolean wait, boolean noAutoRecovery) throws LogException
	{
		if	(noAutoRecovery)
			_autoRecovery = false;
		else
			_autoRecovery = true;

		if (wait)
			recover(false);
		else
			startRecoveryThread();
	}

	void startRecoveryThread()
	{
		//
		// Daemon thread, so it does not keep the VM alive.
		Thread t = new Thread(this, "JBrokerJTS_RecoveryManager");
		t.setDaemon(true);
		t.start();
	}

	//---------------------------------------------------------------------------------
	//- Runnable interface implementation
	//---------------------------------------------------------------------------------
	public void run()
	{
		try
		{
			// notifyAll below also runs after a LogException, so waiting threads are woken either
			// way.
			recover(true);
		}
		catch (LogException e)
		{
			if (_debug || _dump)
				e.printStackTrace();

			_tm.reportWarning("Recovery completed abnormally.");
		}
		synchronized (this)
		{
			notifyAll();
		}
	}
	//---------------------------------------------------------------------------------

	void recover(boolean doWorkers) throws LogException
	{
		// Logs are read only once. The second call, made by the background thread that
		// recover(false) starts, goes straight to the retries.
		if (!_recoveryDoneLogs)
		{
			recoverLogs();
			_recoveryDoneLogs = true;
		}
		// Once this is set, replay_completion answers rolled back for unknown resources instead of
		// adding placeholders.
		_recoveryDone = true;

		if (_retryTrans != null)
		{
			if (doWorkers)
				recoverRetry();
			else
				startRecoveryThread();
		}
	}


	//
	// Returns an enumeration of RecoveringTransactions that exist. The
	// transactions are taken out of the queues, so a copy is returned.
	synchronized Enumeration getRecoveryTransactions()
	{
		Vector v = new Vector();
		while (true)
		{
			// Passing true takes queued retries without the retry delay; the loop stops at the
			// first null.
			RecoveringTransaction rt = getRecoveringTransaction(true);
			if (rt != null)
				v.add(rt);
			else
				break;
		}
		return v.elements();
	}


	//*********************************************************************************

	//
	// A transaction may be prepared in one log and completed in another.
	// So we maintain a map of pending transactions, and when we detect a
	// finished transaction we remove its entry and decrement the count of
	// the log holding its prepare record.
	//
	private void recoverLogs() throws LogException
	{
		// A failure in one log does not stop the others from being read.
		LogException logEx  = null;	// delayed exception to be thrown at end
		LinkList	logsToDelete = new LinkList();

		// Step 1: process logs to recovery map of pending and active transactions
		if (_debug) dp("Start Step 1  : " + _logs.size() + " logs");
		while (_logs.size() > 0)
		{
			RecoveringLog rl = (RecoveringLog)_logs.removeFirst();
			if (_debug) dp("Recover Log   : " + rl._log.getName());

			try
			{
				// A log that still has pending prepares is kept so it can be deleted later by
				// scanLogs, once its count drops to zero.
				if (recoverALog(rl))		// unfinished transactions in Log
				{
					if (_debug) dp("Unfinished Log: " + rl._log.getName());
					rl._log.close();		// close to free OS resources
					logsToDelete.addLast(rl);
				}
				else
				{
					boolean rslt = rl._log.delete();
					if (_debug) dp("Delete Log    : " + rslt + " " + rl._log.getName());
				}
			}
			catch (LogException e)
			{
				if (_debug || _dump)
					e.printStackTrace();

				_tm.reportError(
					"Recovery of log file " + rl._log.getName() +
					" failed; " + e); 

				// Only the first error is kept; it is thrown at the end.
				if (logEx == null)
					logEx = e;
			}
		} // while

		// Logs are read oldest first, and a completion in a later log lowers the count of an
		// earlier log. So some kept logs may already be at zero here.
		_logs = scanLogs(logsToDelete);

		//
		// Step 2: Call XAResource.recover to recreate transactions we crashed with
		// only in the second phase.
		if (_debug)
			dp("Start Step 2  : " + _xaresources.size() + " XAResources");

		// _xaresources is only non-empty if the logs named any local XA
		// resource managers.
		if (_xaresources.size() > 0)
		{
			// Step 2 must come before step 3 so that transactions known only to an XA resource are
			// in _transactions before the workers start.
			Enumeration xaEnum = _xaresources.elements();
			while (xaEnum.hasMoreElements())
				recoverXA( (XAResource)xaEnum.nextElement() );
		}


		// Step 3: finish interrupted txns and delete completed transaction
		//         entries from master table.
		if (_debug)
			dp("Start Step 3  : " + _transactions.size() + " prepared Xids");

		// With auto recovery off, no worker starts, and the pending transactions and XA resources
		// stay in place.
		if (_transactions.size() > 0 && _autoRecovery)
		{
			// Hand the transactions to the worker threads and wait for them.
			_recoveryTrans = _transactions.elements();
			// _recoveryTrans must be set before the workers start. A worker that found it null
			// would go to the retry queue and, with no retries, exit at once.
			workersStart();		// create and sync with workers
			workersWaitDone();	// wait for completion.
			releaseXAResources();	// done w/ these..
			//
			// No longer needed.
			_transactions = null;
			_recoveryTrans = null;
		}
		else if (_transactions.size() == 0)
			releaseXAResources();	// no transaction holds these

		// The workers may have completed transactions and lowered log counts to zero.
		scanLogs();		// delete logs w/o active transactions.
		_tm.notifyRecoveryEventCompleted();
		if	(logEx != null)
			throw logEx;
	}


	/**
	 * Processes the transactions queued for retry, if any.
	 */
	private void recoverRetry()
	{
		int numWorkItems = _retryTrans == null ? 0 : _retryTrans.size();

		if (_debug)
			dp("Start Step 4  : " + numWorkItems + " Transaction to retry");

		if (numWorkItems > 0)	// process recovery queue..
		{
			// _recoveryTrans is null by now, so the workers draw from _retryQueue. Retries added
			// meanwhile are picked up after the delay in getRecoveringTransaction.
			_retryQueue = _retryTrans;
			_retryTrans = null;
			workersStart();
			workersWaitDone();
			scanLogs();
		}
	}


	//
	// Reads one log. Completed transactions are removed from the pending
	// maps; returns true if the log still holds unfinished transactions.
	private boolean recoverALog(RecoveringLog rl) throws LogException
	{
		try
		{
			LogRecord	rec;
			Log			log = rl._log;
			Hashtable	resources = new Hashtable();
			Hashtable	localps   = new Hashtable();
			Hashtable	foreignps = new Hashtable();
	
			// The log must be closed for writing and reopened for reading before its records can
			// be scanned forward.
			log.close();			// close for writing
			log.reOpenForRead(); 	// re-open for read
			Enumeration e = log.getRecords(true);	// foward scan
			while (e.hasMoreElements())
			{
				rec = (LogRecord)e.nextElement();
				switch (rec.getType())
				{
					// These type codes are fixed tags stored in existing logs; changing one stops
					// those logs from being read.
					case LogRecord.TYPE_XARES_HANDLE:		// resource handle
						loadResHandle(rec, resources);
						break;

					case LogRecord.TYPE_XARES_HANDLEARR:		// list of resource handles
						// This record holds a count followed by that many resource handles.
						int count = rec.readInt();
						for (int i=0; i<count; i++)		// read in resources
							loadResHandle(rec, resources);
						break;

					case LogRecord.TYPE_XID_DONE:		// completed
						// A completion is matched first against prepares in this log, then against
						// pending transactions from older logs. A match here undoes the increment
						// made for its prepare. For example, prepare A, prepare B, completed A
						// leaves the count at 1.
						GlobalTransactionID tx = GlobalTransactionID.newLocalXID(rec);
						Object tmp;

						tmp = localps.remove(tx);	// remove left-over local tx, if any
						if (tmp != null)
						{
							rl._count--;	// one down
							break;
						}
						tmp = foreignps.remove(tx);	// remove left-over foreign tx, if any
						if (tmp != null)
						{
							rl._count--;	// one down
							break;
						}
						// Lowering the count of the older log lets scanLogs delete it once it
						// reaches zero.
						tmp = _transactions.remove(tx);	// if in map
						if (tmp != null)
						{	// find its log, and decrement its count
							((RecoveringTransaction)tmp)._recLog._count--;
						}
						break;

					case LogRecord.TYPE_ROOT_PREPARED:		// local transactions
						GlobalTransactionID prep_tx  =
							GlobalTransactionID.newLocalXID(rec);
						// Each prepared transaction counts against this log until its completion is
						// seen; a second record of it in the log counts once, as the map holds it once.
						if (localps.put(prep_tx, rec) == null)
							rl._count++;
						break;

					case LogRecord.TYPE_SUBC_PREPARED:	// foreign transactions
						GlobalTransactionID prep_tx2 =
							GlobalTransactionID.newLocalXID(rec);
						if (foreignps.put(prep_tx2, rec) == null)
							rl._count++;
						break;
				}
			}

			//
			// Still unmatched PREPARE log records represent txns that crashed
			// in the transaction prepare stage, or the commit stage.
			// To recover, we represent the transaction in the _transaction
			// table by processing the remaining PREPARE-s first.
			//
			// Local
			e = localps.keys();
			while (e.hasMoreElements())
			{
				GlobalTransactionID tx = (GlobalTransactionID)e.nextElement();
				LogRecord rec2         = (LogRecord)localps.get(tx);
				RecoveringTransaction rt =
					makeRecoveringTransaction(tx, rl, rec2, resources, false);
				// Entering the transaction in the shared map lets completion records in later logs
				// find it.
				_transactions.put(tx, rt);

				if (_debug) dp("Unfinished XID: " + tx.dbg());
			}

			// Foreign
			e = foreignps.keys();
			while (e.hasMoreElements())
			{
				GlobalTransactionID tx = (GlobalTransactionID)e.nextElement();
				LogRecord rec2         = (LogRecord)foreignps.get(tx);
				RecoveringTransaction rt =
					makeRecoveringTransaction(tx, rl, rec2, resources, true);
				_transactions.put(tx, rt);

				if (_debug) dp("Unfinished XID: " + tx.dbg());
			}

			// return true if we may have interrupted transactions
			return (rl._count > 0);
		}
		catch (IOException e)
		{
			if (_debug || _dump)
				e.printStackTrace();

			// I/O failures become a LogException so that recoverLogs can report them per log and
			// continue.
			throw new LogException(e, LogException.LOG_READ_ERROR);
		}
		finally {
			try {
				rl._log.close();	// always close it for now
			}
			catch (Exception e) {
			}
		}
	}


	//
	// Scan for & remove stale rec logs.
	// The list of recovery logs may be reached from the recovery thread
	// and from the worker threads.
	//
	void scanLogs()
	{
		_logs = scanLogs(_logs);
	}

	/**
	 * Synchronized because workers reach this method through the retry path. Kept logs go into a
	 * new list, so the caller must replace its reference.
	 */
	private synchronized LinkList scanLogs(LinkList logs)
	{
		//
		// Delete unused logs.
		// A log is unused when all of its pending transactions
		// have completed (or it never had any ever).
		LinkList retval = new LinkList();	// repopulate with recovery logs
		while (logs.size() > 0)
		{
			RecoveringLog rl = (RecoveringLog)logs.removeFirst();
			// A count of zero or less means no pending prepares remain, including logs that never
			// had any.
			if (rl._count <= 0)
			{
				boolean rslt = rl._log.delete();
				if (_debug) dp("Delete Log    : " + rslt + " " + rl._log.getName());
			}
			else
				retval.add(rl);
		}
		return retval;
	}

	//
	//	Builds a RecoveringTransaction from a prepare record.
	private RecoveringTransaction
		makeRecoveringTransaction(GlobalTransactionID txid, RecoveringLog rl,
			LogRecord rec, Hashtable resources, boolean hasCoord) throws LogException
	{
		try
		{
			RecoveringTransaction rt;
			if (hasCoord)
			{
				String coordIOR = ForeignTransaction.readRecoveryCoord(rec);
				rt = new RecoveringTransaction(this, rl, txid, coordIOR, _tm.getORB());
			}
			else
			{
				rt = new RecoveringTransaction(this, rl, txid);
			}

			// The resource list follows the coordinator reference: a count, then that many
			// resource ids. Ids that resolve to null are skipped.
			int nres   = rec.readInt();
			for (int i=0; i<nres; i++)
			{
				RecoveringXAResource res = _tm.readResId(rec, resources);
				if (res == null)
				{
					if (_debug) dp("RESID: NULL");
				}
				else
				{	if (res.isResource())		// kept for replay_completion
						_resourceRecTrans.put(res.getResourceIOR(), rt);
					rt.add(res);
				}
			}
			return rt;
		}
		catch (IOException e)
		{
			if (_debug || _dump)
			{
				dp("---------------[ EXCEPTION ]---------------");
				e.printStackTrace();
				dp("-------------------------------------------");
			}

			throw new LogException(e, LogException.LOG_READ_ERROR);
		}
	}

	//
	//	Release resources used..
	private void releaseXAResources()
	{
		if (_xaresources.size() > 0)
		{
			Enumeration xaEnum = _xaresources.elements();
			while (xaEnum.hasMoreElements())
				_resmapper.release((XAResource)xaEnum.nextElement());
		}
		// After this point, loadResHandle and recoverXA must not run.
		_xaresources = null;			// done
	}

	// Gets the Resource Handle
	private void loadResHandle(LogRecord rec, Hashtable resources) throws LogException
	{
		ResourceHandle handle = _tm.readResourceHandle(rec);

		// Try to find it in cache..
		XAResource xar = null;
		// Handles compare by their bytes, so one XAResource serves each distinct handle across all
		// logs.
		Object obj = _xaresources.get(handle);
		if (obj != null)
		{
			xar = (XAResource)obj;
		}
		else
		{
			// This means we have an xa resource to recovery.
			xar = _resmapper.toXAResource(handle.getXAHandle());

			// Unresolved handles are not cached, so a later occurrence asks the mapper again.
			if (xar != null)
				_xaresources.put(handle, xar);
		}
		if (xar != null)
			resources.put(handle.getResId(), xar);
	}

	//
	// Creates and starts the worker threads.
	private void workersStart()
	{
		// All threads are created before any starts. If _maxWorkers is zero, nothing starts and
		// workersWaitDone returns at once.
		Thread[] workers = new Thread[_maxWorkers];
		for (int i=0; i<_maxWorkers; i++)
			workers[i] = new Thread(new RecoveryWorker(this),
				"JBrokerJTS_RecoveryWorker" + (i+1));
		for (int i=0; i<_maxWorkers; i++)
		{
			workers[i].start();
			synchronized (this)
			{
				_numWorkers++;
			}
		}
	}

	//
	// Waits till all workers have called workerDone.
	private synchronized void workersWaitDone()
	{
		// The loop re-checks the count after every wakeup. An interrupt is swallowed and waiting
		// continues.
		while (_numWorkers > 0)
		{
			try
			{
				if (_debug)
					dp("workersWaitDone waiting for " + _numWorkers + " workers");
				wait();
			}
			catch (InterruptedException e)
			{
				if (_debug)
					dp("workersWaitDone interrupted");
			}
		}
	}

	//
	// Called by recovery workers to get more work.
	RecoveringTransaction getRecoveringTransaction()
	{    
		return getRecoveringTransaction(false);
	}

	/**
	 * Gets the Recovering Transaction
	 * @param noDelay whether to take retry transactions without waiting
	 */
	private synchronized RecoveringTransaction getRecoveringTransaction(boolean noDelay)
	{
		// While the step-3 enumeration is set, only it is served; once it is exhausted, null is
		// returned rather than retries.
		if (_recoveryTrans != null)		// processing finished transactions?
		{
			if (_recoveryTrans.hasMoreElements())
				return (RecoveringTransaction)_recoveryTrans.nextElement();
		}
		else if (_retryQueue != null)		// storage error on last try?
		{
			if (_retryQueue.size() > 0)
				return (RecoveringTransaction)_retryQueue.removeFirst();
			else		// copy error retry logs over
			if (_retryTrans != null)
				if (noDelay)
					return (RecoveringTransaction)_retryTrans.removeFirst();
				else
				{
					// The delay is a quarter of the retry interval, capped at 300 s. For example,
					// 600000 ms gives 150000 ms, and 2000000 ms gives 300000 ms.
					long delay = _tm.getResourceRetryMillis() / 4;
					if (delay > 1000L * 300L)
					{
						delay = 1000L * 300L;
					}
			
					if (_debug)
						dp("Start Step 4  : " + _retryTrans.size() +
						   " Transaction to retry after " + delay/1000 + " sec");
					// The wait below releases this monitor, so getRecoveryTransactions can take
					// the waiting transactions meanwhile.
					scanLogs();
					//
					// Wait and wake up to process transactions transferred from
					// _retryTrans
					try {
						// The whole delay is waited out: a notify or a spurious wake-up only
						// waits again for the rest of it.
						for (long end = System.currentTimeMillis() + delay; delay > 0; delay = end - System.currentTimeMillis())
							wait(delay);
						// A worker that waited alongside may have taken the retries over already.
						if (_retryQueue.size() == 0 && _retryTrans != null)
						{
							_retryQueue = _retryTrans;
							_retryTrans = null;
						}
						return (RecoveringTransaction)_retryQueue.removeFirst();
					}
					catch (InterruptedException e)
					{
						// An interrupted wait returns null, which ends that worker.
						if (_dump)
							e.printStackTrace();
					}
				}
		}
		return null;
	}

	synchronized void workerDone()
	{
		_numWorkers--;
		if (_debug)
			dp("workerDone " + _numWorkers + " workers remain");
		notify();
	}


	synchronized void addRetry(RecoveringTransaction rt)
	{
		// Only transactions whose retry() returns true are queued. The list is created on first
		// use.
		if (rt.retry())
		{
			if (_retryTrans == null)
				_retryTrans = new LinkList();
			_retryTrans.add(rt);
		}
	}

	///////////////////////////////////////////////////////////////////
	//                                                               //
	// Secondary Recovery: poulate the recovery transaction list.    //
	//                                                               //
	///////////////////////////////////////////////////////////////////

	//
	// Call xa recover on one XA resource and add the Xids of this
	// instance to the recovery transaction list.
	private void recoverXA(XAResource xares)
	{
		try 
		{
			byte[] myid = _tm.getInstanceID();
			// Only Xids carrying this instance's id are taken from the scan.
			Xid[] xids = xares.recover(XAResource.TMSTARTRSCAN);
			for (int i=0; i<xids.length; i++)
			{
				if (GlobalTransactionID.belongsTo(xids[i], myid))
				{
					GlobalTransactionID x = GlobalTransactionID.fromXID(xids[i]);
					RecoveringTransaction t = (RecoveringTransaction)_transactions.get(x);
					// An Xid missing from the logs gets a transaction built from this XA resource
					// alone. A rollback-only entry gains the resource, and other states are left
					// unchanged.
					if (t == null)
					{
						if (_debug) dp("Recover xid   : " + x.dbg());
						_transactions.put(x, new RecoveringTransaction(this,x,xares));
					}
					else
					if (t.getState() == RecoveringTransaction.STATE_ROLLBACK_ONLY)
					{
						if (_debug) dp("Recover xid-2 : " + x.dbg());
						t.add(xares);
					}
					else
					{
						if (_debug) dp("Active  xid   : " + x.dbg());
					}
				}
				else
				{
					if (_debug)
						dp("Skip Xid      : " + GlobalTransactionID.toString(xids[i]));
				}
			}
		}
		catch (Exception e) 
		{
			if (_debug || _dump)
				e.printStackTrace();

			// Its in-doubt branches stay prepared until a later recovery reaches the resource.
			_tm.reportError(
				"Recovery of XA resource " + xares + " failed; " + e);
		}
	}
	///////////////////////////////////////////////////////////////////
	//                                                               //
	// End Secondary recovery                                        //
	//                                                               //
	///////////////////////////////////////////////////////////////////


	//
	// Answers replay_completion for a resource of a recovering transaction.
	//
	Status replay_completion(Resource res)
	{
		String resKey = resourceKey(res);
		RecoveringTransaction rt =
			(RecoveringTransaction)_resourceRecTrans.get(resKey);
		if (rt != null)
			return rt.replay_completion(resKey);
		//
		// Until recovery is done, an unknown resource gets a placeholder
		// entry and the status is reported as unknown.
		if (!_recoveryDone && resKey != null)
		{
			_resourceRecTrans.put(resKey, new RecoveringTransaction(this, res));
			if (_debug)
				dp("replay_completion StatusUnknown put Res->RecTrans (" +
					resKey + ")");
			return Status.StatusUnknown;
		}
		return Status.StatusRolledBack;
	}

	// remove done transactions
	void removeResourceRecTrans(String resKey)
	{
		_resourceRecTrans.remove(resKey);
	}


	//
	// Convert a resource to a unique key to identify it.
	// We use the stringify'd IOR as the key.
	String resourceKey(Resource res)
	{
		// This requires res to be an ObjectImpl; anything else throws ClassCastException.
		ObjectImpl imp = (ObjectImpl)res;
		return imp._orb().object_to_string(res);
	}


	//
	// Debug output.
	static void dp(String line) 
	{
		System.out.println("JTS_RecManager - " + line);
	}

}  // RecoveryManager
