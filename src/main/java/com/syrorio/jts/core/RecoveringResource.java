/*
 * A CORBA Resource servant that stands in for a transaction recovered from the log, so a remote
 * coordinator can drive its outcome. rollback, commit and commit_one_phase each pass their
 * direction to RecoveringTransaction.complete, then deactivate the servant through releaseMe, and
 * throw HeuristicHazard when complete returns false. prepare does not vote: it releases the
 * servant and always throws HeuristicHazard. forget rolls back, ignores any failure and releases
 * the servant.
 */
package com.syrorio.jts.core;

import org.omg.CosTransactions.HeuristicCommit;
import org.omg.CosTransactions.HeuristicHazard;
import org.omg.CosTransactions.HeuristicMixed;
import org.omg.CosTransactions.HeuristicRollback;
import org.omg.CosTransactions.NotPrepared;
import org.omg.CosTransactions.ResourcePOA;
import org.omg.CosTransactions.Vote;

class RecoveringResource extends ResourcePOA 
{
    private static final boolean _debug = JtsDebug.haveDebug('R');

    RecoveringTransaction _trans;
    /**
     * Set only through setRemotedObject; while it is null, releaseMe does nothing and the servant
     * stays activated.
     */
    org.omg.CORBA.Object _res;

    RecoveringResource(RecoveringTransaction trans)
    {
        _trans = trans;
        _res = null;
    }

    void setRemotedObject(org.omg.CORBA.Object res)
    {
        _res = res;
    }

    void releaseMe() 
    {
        if (_res != null) _trans._rm._tm.deactivate(_res);
    }

    public synchronized Vote prepare() throws HeuristicMixed, HeuristicHazard 
    {
        if (_debug) RecoveryManager.dp("RecResource prepare() -> HeuristicHazard");
        releaseMe();
        throw new HeuristicHazard();
    }
    
    public synchronized void rollback() throws HeuristicCommit, HeuristicMixed, HeuristicHazard 
    {
        // False means some branches were not yet ready; they stay queued in the transaction for a
        // later pass, and the coordinator sees a hazard.
        boolean ok = _trans.complete(false);
        releaseMe();
        if (ok == false) {
            if (_debug) RecoveryManager.dp("RecResource rollback() -> HeuristicHazard");
            throw new HeuristicHazard(); 
        }
        if (_debug) RecoveryManager.dp("RecResource rollback() -> Ok");
    }
    
    public synchronized void commit() throws NotPrepared, HeuristicRollback, HeuristicMixed, HeuristicHazard 
    {
        boolean ok = _trans.complete(true);
        releaseMe();
        if (ok == false) {
            if (_debug) RecoveryManager.dp("RecResource commit() -> HeuristicHazard");
            throw new HeuristicHazard(); 
        }
        if (_debug) RecoveryManager.dp("RecResource commit() -> Ok");
    }
    
    public synchronized void commit_one_phase() throws HeuristicHazard 
    {
        boolean ok = _trans.complete(true);
        releaseMe();
        if (ok == false) {
            if (_debug) RecoveryManager.dp("RecResource commit_one_phase()-> HeuristicHazard");
            throw new HeuristicHazard(); 
        }
        if (_debug) RecoveryManager.dp("RecResource commit_one_phase() -> Ok");
    }
    
    public synchronized void forget()
    {
        if (_debug) RecoveryManager.dp("RecResource forget()");
        try {
            // Failures are swallowed so that releaseMe below still runs.
            _trans.complete(false);
        }
        catch (Throwable t) {
        }
        releaseMe();
    }
}
