/*
 * Holds one transaction found during recovery, with its XA branches, and completes them by commit
 * or rollback. recover chooses a path by _state. Rollback-only transactions call complete(false).
 * Prepared ones with a coordinator IOR first ask that coordinator through replay_completion, using
 * a temporarily activated RecoveringResource, and then commit unless a rollback state or an error
 * was reported. complete drains _resources, keeps branches that are not ready for a later pass,
 * and calls markDone once all are finished. release hands the transaction to the manager's retry
 * queue while branches remain and the retry window is still open.
 */
package com.syrorio.jts.core;

import com.syrorio.jts.api.admin.RecoveryTransaction;
import com.syrorio.jts.util.LinkList;

import javax.transaction.SystemException;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import org.omg.CORBA.COMM_FAILURE;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.ORB;
import org.omg.CosTransactions.NotPrepared;
import org.omg.CosTransactions.RecoveryCoordinator;
import org.omg.CosTransactions.RecoveryCoordinatorHelper;
import org.omg.CosTransactions.Resource;
import org.omg.CosTransactions.Status;

/**
 * Transaction found during recovery. STATE_ROLLBACK_ONLY is rolled back by recover();
 * STATE_PREPARED and STATE_PREPARED_REMOTE go through recoverPrepared, and only the constructor
 * that sets STATE_PREPARED_REMOTE takes a coordinator IOR.
 */
class RecoveringTransaction implements RecoveryTransaction 
{
	private static final boolean _debug = JtsDebug.haveDebug('R');

	int _state;
	RecoveryManager _rm;
	RecoveringLog _recLog;
	GlobalTransactionID _xid;
	LinkList _resources;
    String _iorCoord;
    ORB _orb;

    /**
     * Keeps only the first failure passed to setFirstException; getRecoverException exposes it.
     */
    Throwable _firstException;
    /**
     * Zero until retry first runs with a non-zero interval; after that it holds the deadline in
     * epoch milliseconds.
     */
    long _lastReTry;
    /**
     * Guards markDone so the log count and the transaction manager updates happen at most once.
     */
    boolean _released;

	RecoveringTransaction(RecoveryManager rm, Resource res)
	{
		_state = STATE_ROLLBACK_ONLY;
        _rm = rm;
        _recLog = null;
		_xid = null;
		_resources = new LinkList();
        _iorCoord = null;
        _orb = null;
        _firstException = null;
        _lastReTry = 0;
		// The static type ResourceXA selects the constructor that flags this entry as a resource,
		// so it can later be matched by IOR.
		add(new RecoveringXAResource(new ResourceXA(res)));
		_released = false;
    }

	RecoveringTransaction(RecoveryManager rm, RecoveringLog recLog, GlobalTransactionID xid, String iorCoord, ORB orb)
	{
		_state = STATE_PREPARED_REMOTE;
        _rm = rm;
        _recLog = recLog;
		_xid = xid;
		_resources = new LinkList();
        _iorCoord = iorCoord;
        _orb = orb;
        _firstException = null;
        _lastReTry = 0;
    }

	RecoveringTransaction(RecoveryManager rm, RecoveringLog recLog, GlobalTransactionID xid)
	{
		_state = STATE_PREPARED;
        _rm = rm;
        _recLog = recLog;
		_xid = xid;
		_resources = new LinkList();
        _iorCoord = null;
        _orb = null;
        _firstException = null;
        _lastReTry = 0;
    }

	RecoveringTransaction(RecoveryManager rm, GlobalTransactionID xid, XAResource res)
	{
		_state = STATE_ROLLBACK_ONLY;
        _rm = rm;
        _recLog = null;
		_xid = xid;
		_resources = new LinkList();
        _iorCoord = null;
        _orb = null;
        _firstException = null;
        _lastReTry = 0;
		add(res);
    }

    private void setFirstException(Throwable ex)
    {
        if (_firstException == null) _firstException = ex;
    }

    /**
     * True means keep retrying. A zero interval retries for as long as branches remain; an empty
     * list never retries. Example: with an interval of 5000 and a first call at 1000, the deadline
     * becomes 6000, so calls before 6000 return true and later calls return false.
     */
    boolean retry() 
    {
        if (_resources.size() > 0) {
            if (_rm._tm.getResourceRetryMillis() == 0) return true;
            long now = System.currentTimeMillis();
            if (_lastReTry == 0) _lastReTry = now + _rm._tm.getResourceRetryMillis();
            if (now < _lastReTry) return true;
        }
        return false;
    }

    void add(XAResource aRes) 
    {
        add(new RecoveringXAResource(aRes)); 
    }

    void add(RecoveringXAResource rec) 
    { 
        _resources.addLast(rec); 
    }

	private boolean recoverRollbackOnly()
	{
		return complete(false);
	}

	/**
	 * Returns false without completing when the coordinator is still active or unreachable. In
	 * that case the servant stays activated and remembers its reference, so a later call from the
	 * coordinator can complete the transaction and deactivate it.
	 */
	private boolean recoverPrepared()
	{
		if (_debug) RecoveryManager.dp("recover prepared: " + _xid);

		RecoveringResource rec = null;
		Resource ref = null;
        boolean ok = true;

        if (_iorCoord != null) {
            try {
                rec = new RecoveringResource(this);
                ref = (Resource) _rm._tm.activate(rec, "Resource/", _xid);
                if (_debug) RecoveryManager.dp("IOR(" + _iorCoord + ")");
                RecoveryCoordinator coord = 
                    RecoveryCoordinatorHelper.narrow(_orb.string_to_object(_iorCoord));
                // The servant reference is passed so the coordinator can later call commit or
                // rollback on it.
                Status st = coord.replay_completion(ref);
                switch (StatusMap.CosStatus_to_XAStatus(st)) {
                    case javax.transaction.Status.STATUS_ACTIVE:
                        // coordinator will drive completion through the remoted resource
                        rec.setRemotedObject(ref);
                        return false;
                    case javax.transaction.Status.STATUS_MARKED_ROLLBACK:
                    case javax.transaction.Status.STATUS_ROLLEDBACK:
                    case javax.transaction.Status.STATUS_ROLLING_BACK:
                        // the coordinator rolls the transaction back, or has
                        ok = false;
                        break;
                    default:
                        break;
                }
            }
            catch (NotPrepared e) {
                setFirstException(e);
            }
            catch (SystemException e) {
                ok = false;
                setFirstException(e);
            }
            catch (COMM_FAILURE e) {
                if (_debug) RecoveryManager.dp("recover prepared remote: COMM-FAILURE");
                rec.setRemotedObject(ref);
                return false;
            }
            catch (OBJECT_NOT_EXIST e) {
                if (_debug) RecoveryManager.dp("recover prepared remote: NOT-EXISTS");
                ok = false;
                setFirstException(e);
            }
            catch (Exception e) {
                if (_debug) RecoveryManager.dp("recover prepared remote: Exception");
                if (_debug) e.printStackTrace();
                ok = false;
                setFirstException(e);
            }
            // Reached on every path that does not return early.
            _rm._tm.deactivate(ref);
        }
        return complete(ok);
    }

    /**
     * Takes each entry from the front of the list. Entries that are ready and still exist are
     * committed (not one-phase) or rolled back, and resource entries are then unregistered from
     * the manager by IOR. Entries that are not ready are collected and become the new list. An
     * entry that throws XAException is dropped and does not change the result. Example: with three
     * entries where the second is not ready, the first and third are completed, _resources is left
     * holding only the second, and the method returns false.
     */
    boolean complete(boolean commit)
    {
        boolean done = true;
        RecoveringXAResource res;
		LinkList notReady = null;

        if (_debug) RecoveryManager.dp("completePrepared(" + _resources.size() + ")");
                    
		while (_resources.size() > 0) {
			res = (RecoveringXAResource) _resources.removeFirst();
			try {
				if (res.readyForRecovery()) {
					if (res.existsForRecovery()) {
						if (commit) {				
                            if (_debug) RecoveryManager.dp("Recover commit: " + res);
                            res.commit(_xid, false);
                        }
						else {
                            if (_debug) RecoveryManager.dp("Recover rollback: " + res);
                            res.rollback(_xid);
                        }
					}
                    else {
                        if (_debug) RecoveryManager.dp("Recover non-existent: " + res);
                    }
					if (res.isResource())
						_rm.removeResourceRecTrans(res.getResourceIOR());
				}
				else {
                    if (_debug) RecoveryManager.dp("commit-notready: " + res);
                    if (notReady == null) notReady = new LinkList();
		        	notReady.addLast(res);
                    done = false;
                }
            }
			catch (XAException e) {
                if (_debug) RecoveryManager.dp("Recover " + commit+" XAException: " +TransactionImpl.xaerrcode(e.errorCode));
                if (commit) {
                    // XAER_NOTA on commit means the resource no longer knows the branch, so no
                    // warning is issued for it.
                    if (e.errorCode != XAException.XAER_NOTA) {
                        _rm._tm.reportWarning("Recovery commit failed for transaction " + _xid + "\nXAException is "+ TransactionImpl.xaerrcode(e.errorCode) + " " + e.getMessage());
                        if (_debug) e.printStackTrace();
                    }
                }
                setFirstException(e);
			}
		}

        // done is false only when an entry was not ready, so notReady is non-null on that branch.
        if (done)
            markDone();
        else
            if (notReady != null) _resources = notReady;
		if (_debug) RecoveryManager.dp("complete() -> " + done);
        return done;
    }

    synchronized void markDone()
    {
        if (!_released) {
            _released = true;
            // Decrements the recovery log's count of unfinished transactions; this is skipped when
            // the log is null, as in the rollback-only constructors.
            if (_recLog != null) _recLog._count--;
            _rm._tm.clearTransactionXid(_xid);
            _rm._tm.logXidDone(_xid, true);
        }
    }

    synchronized void removeResource(String ior)
    {
        // Iteration starts from _resources.next(), and only the first entry whose IOR matches is
        // removed.
        LinkList l = _resources.next();
        RecoveringXAResource res;
        while (l != null) {
		    res = (RecoveringXAResource) l.value();
            if (res.isResource() && ior.equals(res.getResourceIOR())) {
                if (_debug) RecoveryManager.dp("remove resource (" + ior + ")");
                _resources.remove(l);
                break;
            }
            l = l.next();
        }
    }

	synchronized Status replay_completion(String res)
	{
		// Prepared transactions report committed and drop the asking resource, so complete() will
		// not drive it again.
		if (_state == STATE_PREPARED_REMOTE || _state == STATE_PREPARED) {
            removeResource(res);
            if (_debug) RecoveryManager.dp("replay_completion StatusCommitted (" + res + ")");
            return Status.StatusCommitted;
		}
		else {
            // Rollback-only transactions keep the asking resource and give no outcome.
            if (_debug) RecoveryManager.dp("replay_completion StatusUnknown (" + res + ")");
            return Status.StatusUnknown;
        }
    }

	public int getState() { return _state; }
	public Xid getXid()   { return _xid; }
    public Throwable getRecoverException() { return _firstException; }

	public XAResource[] getXAResources()
	{
        // Returns null rather than an empty array when no branches remain.
        RecoveringXAResource[] xa = null;
		if (_resources.size() > 0) {
			xa = new RecoveringXAResource[_resources.size()];
			xa = (RecoveringXAResource[]) _resources.toArray(xa);
		}
		return xa;
    }

	public synchronized boolean recover()
	{	
		if (_state == STATE_ROLLBACK_ONLY) 
			return recoverRollbackOnly();
		else
			return recoverPrepared();
	}

	public void remove()
	{
		// Finishes the log entry without driving any remaining branch.
		markDone();
	}

	public void release() 
    {
		if (retry()) _rm.addRetry(this);
    }
}
