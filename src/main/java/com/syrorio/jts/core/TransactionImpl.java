/*
 * Abstract base for a JTA transaction that is also exposed as a CORBA coordinator, holding the
 * status, synchronizations, timeout handling and CORBA object activation that the concrete commit,
 * rollback, enlist and delist subclasses build on. The global id is created lazily by ensureXid,
 * and getControlImpl, getLocalControl and get_txcontext build on it to activate Coordinator,
 * Terminator and Control objects through the transaction manager. deactivateControl tears those
 * activations down and clears the cached propagation context, so the next get_txcontext call
 * rebuilds it. The CORBA operations translate JTA exceptions into CosTransactions exceptions, and
 * the FAIL_ methods forward commit-path checkpoints to an optional failure controller on the
 * manager.
 */
package com.syrorio.jts.core;

import com.syrorio.jts.JBCoordinatorOperations;
import com.syrorio.jts.JBCoordinatorPOATie;
import com.syrorio.jts.api.OnePhaseResource;
import com.syrorio.jts.test.FailureController;
import com.syrorio.jts.util.LinkList;
import com.syrorio.jts.util.PairList;
import com.syrorio.jts.util.TimerEventHandler;

import java.lang.reflect.Method;

import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.Synchronization;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import org.omg.CORBA.Any;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CosTransactions.Control;
import org.omg.CosTransactions.Coordinator;
import org.omg.CosTransactions.HeuristicHazard;
import org.omg.CosTransactions.HeuristicMixed;
import org.omg.CosTransactions.Inactive;
import org.omg.CosTransactions.NotSubtransaction;
import org.omg.CosTransactions.PropagationContext;
import org.omg.CosTransactions.RecoveryCoordinator;
import org.omg.CosTransactions.Resource;
import org.omg.CosTransactions.SubtransactionAwareResource;
import org.omg.CosTransactions.SubtransactionsUnavailable;
import org.omg.CosTransactions.SynchronizationUnavailable;
import org.omg.CosTransactions.Terminator;
import org.omg.CosTransactions.TerminatorPOA;
import org.omg.CosTransactions.TransIdentity;
import org.omg.CosTransactions.Unavailable;
import org.omg.CosTransactions.otid_t;

abstract class TransactionImpl implements
                                Transaction,
                                TimerEventHandler,
                                JBCoordinatorOperations {
    /**
     * Debug switches are read once when the class loads, from single-character keys passed to
     * JtsDebug.haveDebug; each later check is a plain field read.
     */
    public static boolean _dbgalloc = JtsDebug.haveDebug('a');
    public static boolean _debug = JtsDebug.haveDebug('X');
    public static boolean _warning = JtsDebug.haveDebug('W');

    /**
     * Values for _state; in the code shown here they only appear in toString before an xid exists.
     */
    public static final int CASE0 = 0;
    public static final int CASE1 = 1;
    public static final int CASE2 = 2;
    public static final int CASE3 = 3;

    protected final TransactionManagerImpl _tm;
    protected int _state = CASE0;
    /**
     * Monitor that guards creation and teardown of _xid, _control, _controlImpl and
     * _propagationContext; it is a dedicated object so those steps do not need this transaction's
     * own monitor.
     */
    protected final Boolean _lockControl = new Boolean(false);
    protected boolean _isForeign;
    protected GlobalTransactionID _xid;
    protected final TransStatus _status;
    /**
     * While true, registerSynchronization refuses new callbacks and handleTimerEvent does not roll
     * back, even though the status may still read active.
     */
    protected boolean _committing;
    protected OnePhaseResource _1PHresource;
    /**
     * Kept in step with _1PHresource; clearOnePhaseResource resets the two together.
     */
    protected int _1PHresourceState;

    protected PairList _resources;
    protected LinkList _syncs;

    protected int _dbgIdentifier;
    /**
     * Absolute deadline in milliseconds, as getTimeRemain subtracts System.currentTimeMillis()
     * from it.
     */
    protected long _transactionTime;
    protected Control _control;
    protected ControlImpl _controlImpl;
    protected boolean _controlImplActive;
    protected PropagationContext _propagationContext;
    protected String _coordinatorName;

    /**
     * Source of _dbgIdentifier: each constructed transaction takes the current value and advances
     * it, starting at 1.
     */
    private static int _dbgIdCounter = 1;
    /**
     * Shared by every transaction; getJBKRsignature creates it on first use from the manager's
     * ORB.
     */
    private static Any _JBKRsignature = null;
    private boolean m_isTimedout = false;

    /**
     * Undoes the constructor's debug bookkeeping: when allocation debugging is on, the debug name
     * leaves the admin's _activeTX collection and FREED is printed.
     */
    protected void finalize() {
        if (_dbgalloc) {
            ((TransactionManagerAdmin)_tm.getManageable())
             ._activeTX.remove(get_dbgname());
            dp("FREED");
        }
    }

    protected TransactionImpl(TransactionManagerImpl tm) {
        _tm = tm;
        _control = null;
        _controlImpl = null;
        _controlImplActive = false;
        _dbgIdentifier = _dbgIdCounter++;
        _isForeign = false;
        _coordinatorName = null;
        // Status starts as STATUS_UNKNOWN, so isCompleted and isNoTransaction report true until a
        // subclass sets a real status.
        _status = new TransStatus(Status.STATUS_UNKNOWN);
        _committing = false;


        // Adds the debug name to the admin's active set; finalize removes the same name, so the
        // set lists transactions not yet collected.
        if (_dbgalloc) {
            ((TransactionManagerAdmin)_tm.getManageable())
             ._activeTX.add(get_dbgname());
            dp("ALLOC");
        }
    }

    TransactionManagerImpl getTM() { return _tm; }

    boolean isForeign() {
        return _isForeign;
    }

    /**
     * Counts a transaction marked for rollback as still active; a SystemException from getStatus
     * is treated as STATUS_UNKNOWN, which makes the result false.
     */
    boolean isActive() {
        int status;
        try { status = getStatus(); }
        catch(SystemException e) { status = Status.STATUS_UNKNOWN; }
        return ( status == Status.STATUS_ACTIVE ||
                 status == Status.STATUS_MARKED_ROLLBACK );
    } // isActive(...)

    /**
     * STATUS_UNKNOWN, including the case where getStatus throws, counts as completed, so a
     * transaction whose status cannot be read is never reported as in progress.
     */
    boolean isCompleted() {
        int status;
        try { status = getStatus(); }
        catch(SystemException e) { status = Status.STATUS_UNKNOWN; }
        return ( status == Status.STATUS_COMMITTED ||
                 status == Status.STATUS_ROLLEDBACK ||
                 status == Status.STATUS_NO_TRANSACTION ||
                 status == Status.STATUS_UNKNOWN );
    } // isCompleted(...)

    boolean isNoTransaction() {
        int status;
        try { status = getStatus(); }
        catch(SystemException e) { status = Status.STATUS_UNKNOWN; }
        return ( status == Status.STATUS_NO_TRANSACTION ||
                 status == Status.STATUS_UNKNOWN );
    } // isNoTransaction(...)


    /**
     * Caches the id's string form on first call; getGTID creates the id if needed, so calling this
     * fixes the transaction's global id.
     */
    String get_name() {
        if (_coordinatorName == null) {
            _coordinatorName = getGTID().toString();
        }
        return _coordinatorName;
    } // get_name(...)

    GlobalTransactionID getGTID() {
        ensureXid();
        return _xid;
    }

    Xid getXID() {
        return getGTID();
    }

    otid_t getOTID() {
        return getGTID().getOTID();
    }

    boolean sameGlobalID(otid_t otid) {
        return getGTID().equals(otid);
    } // sameGlobalID(...);

    /**
     * Whole seconds left, rounded by adding one after integer division; 2500 ms left gives 2 + 1 =
     * 3, 500 ms past the deadline gives 0 + 1 = 1, and 1500 ms past gives -1 + 1 = 0.
     */
    int getTimeRemain() {
        return (int)((_transactionTime - System.currentTimeMillis()) / 1000) + 1;
    }


    /**
     * Fast path without a lock; createXid repeats the null check under _lockControl before
     * creating anything.
     */
    protected void ensureXid() {
        if (_xid == null) {
            createXid();
        }
    } // ensureXid(...)


    /**
     * ensureXid tests _xid without a lock. This test is repeated under the lock so that a thread
     * that waited does not replace an xid another thread has just created. The lock is
     * _lockControl, which getLocalControl and getControlImpl already hold when they call
     * ensureXid, so no thread holding it waits for this object's monitor.
     */
    private void createXid() {
        synchronized (_lockControl) {
            // check again within sync
            if (_xid == null) {
                _xid = GlobalTransactionID.newLocalXID(_tm);
            }
        }
    }

    /**
     * Holds this object's monitor and then takes _lockControl inside deactivateControl(), the
     * only order in which both are held.
     */
    protected synchronized void releaseXid() {
        deactivateControl();
    }

    static SystemException genSystemException(int errcode) {
        return TransactionManagerImpl.genSystemException(errcode);
    }

    static SystemException genSystemException(int errcode, Throwable t) {
        return TransactionManagerImpl.genSystemException(errcode, t);
    }

    static SystemException genSystemException(Throwable t) {
        return TransactionManagerImpl.genSystemException(t);
    }


    /**
     * Resets the one-phase resource and its state to inactive together.
     */
    protected void clearOnePhaseResource() {
        _1PHresource = null;
        _1PHresourceState = TransResource.RESSTATE_INACTIVE;
    }

    /**
     * Keeps the first exception seen: with head null and tail X the result is X, and with head H
     * the result stays H and tail is dropped.
     */
    protected Exception addException(Exception head, Exception tail) {
        if (head == null && tail != null) {
            head = tail;
        }
        return head;
    }


    //=================================================
    // methods implemented in derived classes
    //-------------------------------------------------

    public abstract void commit()
      throws RollbackException,
             HeuristicMixedException,
             HeuristicRollbackException,
             java.lang.SecurityException,
             java.lang.IllegalStateException,
             SystemException;

    public abstract void rollback()
      throws IllegalStateException,
             SystemException;


    public abstract boolean enlistResource(XAResource xares)
      throws RollbackException,
             IllegalStateException,
             SystemException;

    public abstract boolean delistResource(XAResource xares, int siend)
      throws IllegalStateException,
             SystemException;

    //=================================================
    // from Transaction
    //-------------------------------------------------
    public String toString() {
        // Before an id exists this shows the state instead, for example "...::Case0", so printing
        // a transaction never creates its xid.
        if (_xid == null) {
            return getClass().getName()+"::Case"+_state;
        }
        return getClass().getName()+"::"+_xid.toString();
    }


    public int getStatus() throws SystemException {
        return _status.getStatus();
    }


    public synchronized void setRollbackOnly()
      throws IllegalStateException,
             SystemException {
        // Marking a transaction already marked for rollback is accepted again; every other status,
        // including committed or rolled back, raises IllegalStateException.
        int status = getStatus();
        if (status == Status.STATUS_ACTIVE ||
            status == Status.STATUS_MARKED_ROLLBACK) {
            if (_debug) {
                dp("setRollbackOnly()");
            }
            _status.setStatus(Status.STATUS_MARKED_ROLLBACK);
        } else {
            if (_debug) {
                dp("setRollbackOnly() -> IllegalStateException("+StatusMap.toString(status)+")");
            }
            throw new IllegalStateException();
        }
    }

    public synchronized void registerSynchronization(
                                javax.transaction.Synchronization s )
      throws RollbackException,
             IllegalStateException,
             SystemException {

        // An active transaction that has already started committing is rejected too; a transaction
        // marked for rollback gets RollbackException, and any other state gets
        // IllegalStateException.
        int status = getStatus();
        if (status != Status.STATUS_ACTIVE ||
            _committing) {
            if (status == Status.STATUS_MARKED_ROLLBACK) {
                if (_debug) {
                    dp("registerSynchronization() - RollbackException");
                }
                throw new RollbackException();
            }
            if (_debug) {
                dp("registerSynchronization() - IllegalStateException("+StatusMap.toString(status)+")");
            }
            throw new IllegalStateException();
        }
        try {
            // The list is created on first registration; the notify methods start iterating at
            // _syncs.next(), so the LinkList object held in _syncs is a head whose own value is
            // never read.
            if (_syncs == null) {
                _syncs = new LinkList();
            }
            _syncs.add(s);
        } catch (Throwable t) {
            if (_debug) {
                dp("registerSynchronization() - "+t);
            }
            throw genSystemException(t);
        }
        if (_debug) {
            dp("registerSynchronization()");
        }
    } // registerSynchronization(...)


    //=================================================
    // from Sync's
    //-------------------------------------------------
    protected void notifyBeforeCompletion() {
        if ( _syncs == null) {
            return;
        }
        LinkList n = _syncs.next();
        while (n != null) {
            Synchronization s = (Synchronization)n.value();
            try {
                if (_debug) {
                    dp("notifyBefore("+s+")");
                }
                s.beforeCompletion();
            } catch (Throwable t) {
                System.err.println("WARNING: Exception ocured during jBrokerJTS - beforeCompletion() callback");
                t.printStackTrace();
            }
            n = n.next();
        }
    } // notifyBeforeCompletion(...)

    /**
     * getStatus is read again for each callback, so every synchronization receives the status
     * current at the moment it is called.
     */
    protected void notifyAfterCompletion() {
        if ( _syncs == null) {
            return;
        }
        LinkList n = _syncs.next();
        while (n != null) {
            Synchronization s = (Synchronization)n.value();
            try {
                if (_debug) {
                    dp("notifyAfter("+s+")");
                }
                s.afterCompletion(getStatus());
            } catch (Throwable t) {
                System.err.println("WARNING: Exception ocured during jBrokerJTS - afterCompletion() callback");
                t.printStackTrace();
            }
            n = n.next();
        }
    } // notifyAfterCompletion(...)

    /**
     * Runs when the transaction's timer fires; it is synchronized with setRollbackOnly and
     * registerSynchronization, so a timeout cannot interleave with them.
     */
    public synchronized void handleTimerEvent(Object x) {
        if (_debug || _warning) {
            dp("<<<<< TIME-OUT >>>>>");
        }
        try {
            int status = getStatus();
            // A transaction already committing, or no longer active or marked, is left alone, so a
            // late timer event has no effect.
            if (_committing ||
                (status != Status.STATUS_ACTIVE &&
                 status != Status.STATUS_MARKED_ROLLBACK)) {
                return;
            }
            // The manager is told first and the flag is set before rollback(), so code run during
            // rollback can see isTimedOut() as true.
            _tm.notifyTransactionTimedout(this);
            m_isTimedout = true;
            rollback();
        } catch (Throwable t) {
            ;
        }
    } // handleTimerEvent(...)

    public boolean isTimedOut() {
        return m_isTimedout;
    }

    //=================================================
    // utility
    //-------------------------------------------------

    static String xaerr(XAException xaex) {
        return xaex+"("+xaerrcode(xaex.errorCode)+")";
    }

    static String xapreparestatus(int ps) {
        switch(ps) {
            case XAResource.XA_OK:
                return "XA_OK";
            case XAResource.XA_RDONLY:
                return "XA_RDONLY";
            default:
                break;
        }
        // Values other than XA_OK and XA_RDONLY are shown in hex, so 26 becomes "1a".
        return Integer.toString(ps, 16);
    } // xapreparestatus(...)

    static String xaerrcode(int errorcode) {
        switch(errorcode) {
            case XAException.XA_HEURCOM:
                return "XA_HEURCOM";
            case XAException.XA_HEURHAZ:
                return "XA_HEURHAZ";
            case XAException.XA_HEURMIX:
                return "XA_HEURMIX";
            case XAException.XA_HEURRB:
                return "XA_HEURRB";
            case XAException.XA_NOMIGRATE:
                return "XA_NOMIGRATE";
            case XAException.XA_RETRY:
                return "XA_RETRY";
            // XA_RBBASE and XA_RBROLLBACK share one value in XAException, as do XA_RBTRANSIENT and
            // XA_RBEND, so each label names both.
            case XAException.XA_RBBASE:
                return "XA_RBBASE/XA_RBROLLBACK";
            case XAException.XA_RBCOMMFAIL:
                return "XA_RBCOMMFAIL";
            case XAException.XA_RBDEADLOCK:
                return "XA_RBDEADLOCK";
            case XAException.XA_RBINTEGRITY:
                return "XA_RBINTEGRITY";
            case XAException.XA_RBOTHER:
                return "XA_RBOTHER";
            case XAException.XA_RBPROTO:
                return "XA_RBPROTO";
            case XAException.XA_RBTIMEOUT:
                return "XA_RBTIMEOUT";
            case XAException.XA_RBTRANSIENT:
                return "XA_RBTRANSIENT/XA_RBEND";
            case XAException.XAER_NOTA:
                return "XAER_NOTA";
            case XAException.XAER_INVAL:
                return "XAER_INVAL";
            case XAException.XAER_PROTO:
                return "XAER_PROTO";
            case XAException.XAER_ASYNC:
                return "XAER_ASYNC";
            case XAException.XAER_RMERR:
                return "XAER_RMERR";
            case XAException.XAER_RMFAIL:
                return "XAER_RMFAIL";
            case XAException.XAER_DUPID:
                return "XAER_DUPID";
            case XAException.XAER_OUTSIDE:
                return "XAER_OUTSIDE";
            case XAResource.XA_RDONLY:
                return "XA_RDONLY";
            default:
                break;
        }
        // Unlisted codes fall through to hex; a negative code keeps its sign, so -9 would print as
        // "-9" if it were not already listed.
        return Integer.toString(errorcode, 16);
    } // xaerrcode(...)

    /**
     * Only the four listed flags get names; TMNOFLAGS (0) and combined flags are printed in hex,
     * for example "0".
     */
    static String xaresourceflag(int flag) {
        switch(flag) {
            case XAResource.TMSUSPEND:
                return "TMSUSPEND";
            case XAResource.TMSUCCESS:
                return "TMSUCCESS";
            case XAResource.TMRESUME:
                return "TMRESUME";
            case XAResource.TMFAIL:
                return "TMFAIL";
            default:
                break;
        }
        return Integer.toString(flag, 16);
    } // xaresourceflag(...)


    /**
     * Each FAIL_ hook below returns at once when the manager has no failure controller; otherwise
     * it passes a FailureController code, the xid and an extra object, so test code can act at
     * that point of commit.
     */
    void FAIL_COMMIT_BEFORE_COMPLETION(Xid xid, Object aux) {
        if (_tm._failure == null) {
            return;
        }
        _tm._failure.control(FailureController.FAILURE_COMMIT_BEFORE_COMPLETION,
                             xid,
                             aux);
    } // FAIL_COMMIT_BEFORE_COMPLETION(...)

    void FAIL_COMMIT_AFTER_COMPLETION(Xid xid, int status) {
        if (_tm._failure == null) {
            return;
        }
        _tm._failure.control(FailureController.FAILURE_COMMIT_AFTER_COMPLETION,
                             xid,
                             Integer.valueOf(status));
    } // FAIL_COMMIT_AFTER_COMPLETION(...)

    void FAIL_COMMIT_1PH_COMMIT_BEFORE(Xid xid, XAResource resource) {
        if (_tm._failure == null) {
            return;
        }
        _tm._failure.control(FailureController.FAILURE_COMMIT_1PH_COMMIT_BEFORE,
                             xid,
                             resource);
    } // FAIL_COMMIT_1PH_COMMIT_BEFORE(...)

    void FAIL_COMMIT_1PH_COMMIT_AFTER(Xid xid, XAResource resource) {
        if (_tm._failure == null) {
            return;
        }
        _tm._failure.control(FailureController.FAILURE_COMMIT_1PH_COMMIT_AFTER,
                             xid,
                             resource);
    } // FAIL_COMMIT_1PH_COMMIT_AFTER(...)

    void FAIL_COMMIT_2PH_PREPARE_START(Xid xid, int resourceCount) {
        if (_tm._failure == null) {
            return;
        }
        _tm._failure.control(FailureController.FAILURE_COMMIT_2PH_PREPARE_START,
                             xid,
                             Integer.valueOf(resourceCount));
    } // FAIL_COMMIT_2PH_PREPARE_START(...)

    void FAIL_COMMIT_2PH_LOG_PREPARED(Xid xid, Object aux) {
        if (_tm._failure == null) {
            return;
        }
        _tm._failure.control(FailureController.FAILURE_COMMIT_2PH_LOG_PREPARED,
                             xid,
                             aux);
    } // FAIL_COMMIT_2PH_LOG_PREPARED(...)

    void FAIL_COMMIT_2PH_LOG_DONE(Xid xid, Object aux) {
        if (_tm._failure == null) {
            return;
        }
        _tm._failure.control(FailureController.FAILURE_COMMIT_2PH_LOG_DONE,
                             xid,
                             aux);
    } // FAIL_COMMIT_2PH_LOG_DONE(...)

    void FAIL_COMMIT_2PH_PREPARE_BEFORE(Xid xid, XAResource resource) {
        if (_tm._failure == null) {
            return;
        }
        _tm._failure.control(FailureController.FAILURE_COMMIT_2PH_PREPARE_BEFORE,
                             xid,
                             resource);
    } // FAIL_COMMIT_2PH_PREPARE_BEFORE(...)

    /**
     * This hook passes the resource where the others pass the xid, and the vote boxed as an
     * Integer.
     */
    void FAIL_COMMIT_2PH_PREPARE_AFTER(XAResource resource, int vote) {
        if (_tm._failure == null) {
            return;
        }
        _tm._failure.control(FailureController.FAILURE_COMMIT_2PH_PREPARE_AFTER,
                             resource,
                             Integer.valueOf(vote));
    } // FAIL_COMMIT_2PH_PREPARE_AFTER(...)

    void FAIL_COMMIT_2PH_COMMIT_BEFORE(Xid xid, XAResource resource) {
        if (_tm._failure == null) {
            return;
        }
        _tm._failure.control(FailureController.FAILURE_COMMIT_2PH_COMMIT_BEFORE,
                             xid,
                             resource);
    } // FAIL_COMMIT_2PH_COMMIT_BEFORE(...)

    void FAIL_COMMIT_2PH_COMMIT_AFTER(Xid xid, XAResource resource) {
        if (_tm._failure == null) {
            return;
        }
        _tm._failure.control(FailureController.FAILURE_COMMIT_2PH_COMMIT_AFTER,
                             xid,
                             resource);
    } // FAIL_COMMIT_2PH_COMMIT_AFTER(...)

    void FAIL_COMMIT_2PH_ROLLBACK(Xid xid, XAResource resource) {
        if (_tm._failure == null) {
            return;
        }
        _tm._failure.control(FailureController.FAILURE_COMMIT_2PH_ROLLBACK,
                             xid,
                             resource);
    } // FAIL_COMMIT_2PH_ROLLBACK(...)



    /**
     * Builds the Control on first call under _lockControl and returns the cached one afterwards;
     * the return reads _control outside the lock.
     */
    Control getLocalControl() throws SystemException {
        synchronized (_lockControl) {
            Terminator terminator;
            Coordinator coordinator;
            if (_control == null) {
                String name;
                // A foreign transaction gets only a coordinator tied to this object and no
                // terminator; this branch does not call ensureXid, so it activates under whatever
                // _xid already holds.
                if (_isForeign) {
                    name = "Coor/";
                    terminator = null;
                    coordinator = (Coordinator)
                                  _tm.activate(new JBCoordinatorPOATie(this),
                                               name,
                                               _xid);
                } else {
                    name = "Term/";
                    // A local transaction first fixes its xid, then activates a terminator and
                    // reuses the coordinator from getControlImpl; that call takes _lockControl
                    // again, which is allowed because Java monitors are reentrant.
                    ensureXid();
                    terminator = (Terminator)
                                 _tm.activate(new TerminatorImpl(this),
                                              name,
                                              _xid);
                    coordinator = getControlImpl()._coordinator;
                }
                ControlImpl controlImpl =
                            new ControlImpl(this, terminator, coordinator);
                name = "Ctrl/";

                // The Control itself is activated last, under the "Ctrl/" prefix with the same
                // xid, after both parts it wraps exist.
                _control = (Control)
                           _tm.activate(controlImpl, name, _xid);
            }
        }
        return _control;
    } // getLocalControl(...)


    /**
     * Creates a ControlImpl with a coordinator and no terminator once, under _lockControl; the xid
     * is registered with the manager before the coordinator is activated.
     */
    ControlImpl getControlImpl() throws SystemException {
        synchronized (_lockControl) {
            if (_controlImpl == null) {
                String name;
                ensureXid();
                _tm.setTransactionXid(this, _xid);
                name = "Coor/";
                Terminator terminator = null;
                Coordinator coordinator = null;
                coordinator = (Coordinator)
                              _tm.activate(new JBCoordinatorPOATie(this),
                                           name,
                                           _xid);
                _controlImpl = new ControlImpl(this,
                                               terminator,
                                               coordinator);
            }
        }
        return _controlImpl;
    } // getControlImpl(...)


    /**
     * Undoes getControlImpl and getLocalControl: the xid registration is cleared, the activated
     * objects are deactivated and the cached propagation context is dropped.
     */
    protected void deactivateControl() {
        synchronized (_lockControl) {
            if (_controlImpl != null) {
                _tm.clearTransactionXid(_xid);
                _controlImpl = null;
            }
            if (_control != null) {
                try {
                    // Terminator and coordinator are deactivated through the Control only for
                    // local transactions; a foreign transaction deactivates just the Control
                    // below.
                    if (isForeign() == false) {
                        _tm.deactivate(_control.get_terminator());
                        _tm.deactivate(_control.get_coordinator());
                    }
                } catch (Exception dace) {
                    if (_debug)
                        dace.printStackTrace();
                }
                // Control deactivation sits in its own try, so a failure on the terminator or
                // coordinator does not leave the Control active; failures are printed only in
                // debug mode.
                try {
                    _tm.deactivate(_control);
                } catch (Exception dace) {
                    if (_debug)
                        dace.printStackTrace();
                }
                // Clearing _control lets a later getLocalControl activate a fresh set.
                _control = null;
            }
            _propagationContext = null;
        }
    } // deactivateControl(...)


    /**
     * The Any is built on first use and then reused by every transaction as the
     * implementation-specific data of the propagation context.
     */
    protected Any getJBKRsignature() {
        if (_JBKRsignature == null) {
            _JBKRsignature = _tm.getORB().create_any();
            _JBKRsignature.insert_long(0x4A42524B); // "JBRK" in ASCII
        }
        return _JBKRsignature;
    }


    /**
     * CORBA Terminator servant that forwards commit and rollback to the wrapped transaction.
     */
    private final static class TerminatorImpl extends TerminatorPOA {
        TransactionImpl _trans;

        TerminatorImpl(TransactionImpl trans) {
            _trans = trans;
        } // TerminatorImpl(...)

        /**
         * With reportException false, every failure is swallowed; with it true,
         * HeuristicMixedException maps to HeuristicMixed and any other throwable, including a
         * rollback, maps to HeuristicHazard.
         */
        public void commit(boolean reportException)
          throws HeuristicMixed,
                 HeuristicHazard {
            try {
                _trans.commit();
                if (_debug) {
                    _trans.dp("terminator-commit() -> ok");
                }
            } catch (javax.transaction.HeuristicMixedException hmex) {
                if (_debug) {
                    _trans.dp("terminator-commit() -> "+hmex);
                }
                if (reportException) {
                    throw new HeuristicMixed();
                }
            } catch (Throwable t) {
                if (_debug) {
                    _trans.dp("terminator-commit() -> "+t);
                }
                if (reportException) {
                    throw new HeuristicHazard();
                }
            }
        } // commit(...)

        /**
         * All exceptions from the transaction's rollback are swallowed, so the remote caller gets
         * no failure signal.
         */
        public void rollback() {
            try {
                _trans.rollback();
                if (_debug) {
                    _trans.dp("terminator-rollback() -> ok");
                }
            } catch (Exception ex) {
                if (_debug) {
                    _trans.dp("terminator-rollback() -> "+ex);
                }
            }
        } // rollback(...)

    } // TerminatorImpl


    //=================================================
    // CORBA
    //-------------------------------------------------
    public org.omg.CosTransactions.Status get_status() {
        // JTA status is mapped to its CosTransactions equivalent; if it cannot be read,
        // StatusNoTransaction is returned instead of an exception.
        try {
            org.omg.CosTransactions.Status status = StatusMap.XAStatus_to_CosStatus(getStatus());
            if (_debug) {
                dp("get_status() -> "+StatusMap.toString(status));
            }
            return status;
        } catch (SystemException ex) {
            if (_debug) {
                dp("get_status() -> "+ex);
            }
        }
        return org.omg.CosTransactions.Status.StatusNoTransaction;
    } // get_status(...)

    /**
     * Subtransactions are not supported here, so parent and top-level status are the transaction's
     * own status.
     */
    public org.omg.CosTransactions.Status get_parent_status() {
        return get_status();
    }

    public org.omg.CosTransactions.Status get_top_level_status() {
        return get_status();
    }

    public boolean is_same_transaction(Coordinator coord) {
        boolean rv = false;

        // Without a Control already built, the answer is false; this method never builds one.
        if (coord != null && _control != null) {
            try {
                Coordinator coord1 = _control.get_coordinator();
                // Two coordinators match when they are the same reference or report equal
                // transaction names; otherwise the other coordinator's propagation context is
                // checked for an equal otid.
                if (coord1 == coord ||
                    coord1.get_transaction_name().equals(
                                       coord.get_transaction_name())) {
                    rv = true;
                } else {
                    PropagationContext ctx = coord.get_txcontext();
                    if (ctx != null && ctx.current != null) {
                        if (ctx.current.otid != null)
                            rv = sameGlobalID(ctx.current.otid);
                    }
                }
            } catch(Unavailable ua) {
                if (_debug) {
                    dp("is_same_transaction() -> "+ua);
                }
            }
        }
        if (_debug) {
            dp("is_same_transaction() -> "+rv);
        }
        return rv;
    } // is_same_transaction(...)

    /**
     * Always returns false.
     */
    public boolean is_related_transaction(Coordinator coord) {
        boolean rv = false;
        if (_debug) {
            dp("is_related_transaction() -> "+rv);
        }
        return rv;
    } // is_related_transaction(...)

    public boolean is_ancestor_transaction(Coordinator coord) {
        return is_same_transaction(coord);
    }

    /**
     * Asks the other coordinator whether this transaction's coordinator is its ancestor; any
     * exception, including Unavailable from get_txcontext, yields false.
     */
    public boolean is_descendant_transaction(Coordinator coord) {
        boolean rv = false;
        try {
            rv = coord.is_ancestor_transaction(get_txcontext().current.coord);
        } catch(Exception ex) { ;; }
        if (_debug) {
            dp("is_descendant_transaction() -> "+rv);
        }
        return rv;
    } // is_descendant_transaction(...)

    /**
     * Always returns true, since this class never creates subtransactions.
     */
    public boolean is_top_level_transaction() {
        boolean rv = true;
        if (_debug) {
            dp("is_top_level_transaction() -> "+rv);
        }
        return rv;
    } // is_top_level_transaction(...)

    public int hash_transaction() {
        // Hashing forces creation of the global id through getGTID.
        int rv = getGTID().hashCode();
        if (_debug) {
            dp("hash_transaction() -> "+rv);
        }
        return rv;
    } // hash_transaction(...)

    public int hash_top_level_tran() {
        return hash_transaction();
    }


    /**
     * Wraps the CORBA resource so it can be enlisted like an XAResource; after enlistment
     * succeeds, the status object receives the xid and the resource is registered as active with
     * the manager.
     */
    public RecoveryCoordinator register_1PH_resource(Resource res)
        throws Inactive {

        try {
            enlistResource(new Resource1PH(res));
            if (_debug) {
                dp("register_1PH_resource()");
            }
            _status.setXid(_xid);
            _tm.registerActiveResource(res, _status);

            return _tm.getRecoveryCoordinator();
        } catch(javax.transaction.RollbackException e) {
            if (_debug) {
                dp("register_1PH_resource()->Inactive(RollbackException)");
            }
            throw new Inactive();
        } catch(IllegalStateException e) {
            if (_debug) {
                dp("register_1PH_resource()->Inactive(IllegalStateException)");
            }
            throw new Inactive();
        } catch(SystemException e) {
            if (_debug) {
                dp("register_1PH_resource()->Inactive(SystemException)");
            }
            throw new Inactive();
        }
    } // register_1PH_resource(...)


    /**
     * Same path as register_1PH_resource with the two-phase wrapper, except that the status
     * object's xid is not set here.
     */
    public RecoveryCoordinator register_resource(Resource res)
        throws Inactive {

        try {
            enlistResource(new ResourceXA(res));
            if (_debug) {
                dp("register_resource()");
            }
            _tm.registerActiveResource(res, _status);

            return _tm.getRecoveryCoordinator();
        } catch(javax.transaction.RollbackException e) {
            if (_debug) {
                dp("register_resource()->Inactive(RollbackException)");
            }
            throw new Inactive();
        } catch(IllegalStateException e) {
            if (_debug) {
                dp("register_resource()->Inactive(IllegalStateException)");
            }
            throw new Inactive();
        } catch(SystemException e) {
            if (_debug) {
                dp("register_resource()->Inactive(SystemException)");
            }
            throw new Inactive();
        }
    } // register_resource(...)


    public void register_synchronization(
                                 org.omg.CosTransactions.Synchronization sync )
        throws Inactive,
                 SynchronizationUnavailable {
        // isActive lets a transaction marked for rollback through this check;
        // registerSynchronization then throws RollbackException, which is reported as Inactive.
        if (!isActive()) {
            if (_debug) {
                dp("register_synchronization() -> Inactive");
            }
            throw new Inactive();
        }
        try {
            registerSynchronization(new remoteSynchronizationWrapper(sync));
        } catch(javax.transaction.RollbackException ex) {
            if (_debug) {
                dp("register_synchronization() -> Inactive");
            }
            throw new Inactive();
        } catch(java.lang.IllegalStateException ex) {
            if (_debug) {
                dp("register_synchronization() -> Inactive");
            }
            throw new Inactive();
        } catch(SystemException se) {
            if (_debug) {
                dp("register_synchronization() -> SynchronizationUnavailable");
            }
            throw new SynchronizationUnavailable();
        }

        if (_debug) {
            dp("register_synchronization() -> Ok");
        }
    } // register_synchronization(...)


    /**
     * Always throws NO_IMPLEMENT, whatever the resource.
     */
    public void register_subtran_aware(SubtransactionAwareResource res)
        throws Inactive,
               NotSubtransaction {

        if (_debug) {
            dp("register_subtran_aware() -> NO_IMPLEMENT");
        }
        throw new NO_IMPLEMENT();
    }


    /**
     * Any state where setRollbackOnly refuses, or a status read failure, is reported to the CORBA
     * caller as Inactive.
     */
    public void rollback_only()
        throws Inactive {

        try {
            setRollbackOnly();
            if (_debug) {
                dp("rollback_only() -> Ok");
            }
        } catch (java.lang.IllegalStateException ex) {
            if (_debug) {
                dp("rollback_only() -> Inactive");
            }
            throw new Inactive();
        } catch (SystemException se) {
            if (_debug) {
                dp("rollback_only() -> Inactive");
            }
            throw new Inactive();
        }
    } // rollback_only(...)


    public String get_transaction_name() {
        return get_name();
    }


    /**
     * Always throws SubtransactionsUnavailable; the declared Inactive is never raised.
     */
    public Control create_subtransaction()
        throws SubtransactionsUnavailable,
               Inactive {

        if (_debug) {
            dp("create_subtransaction() -> SubtransactionsUnavailable");
        }
        throw new SubtransactionsUnavailable();
    } // create_subtransaction(...)


    public PropagationContext get_txcontext()
        throws Unavailable {

        try {
            // The context is built only while the transaction is active and then cached until
            // deactivateControl clears it, so a context cached earlier is still returned after the
            // transaction leaves the active state.
            if (_propagationContext == null) {
                if (isActive()) {
                    ControlImpl ctrl = getControlImpl();

                    // Timeout 0, the coordinator from getControlImpl, no terminator, the otid, no
                    // parents, and the shared signature as implementation-specific data.
                    _propagationContext =
                        new PropagationContext(0,
                                               new TransIdentity(ctrl.get_coordinator(),
                                                                 null,
                                                                 getOTID()),
                                               new TransIdentity[0],
                                               getJBKRsignature());
                }
            }
            if (_propagationContext != null) {
                if (_debug) {
                    dp("get_txcontext() -> Ok");
                }
                return _propagationContext;
            }
        } catch (Exception ex) {
            if (_debug) {
                dp("get_txcontext() -> "+ex);
            }
        }
        if (_debug) {
            dp("get_txcontext() -> Unavailable");
        }
        throw new Unavailable();
    } // get_txcontext(...)


    /**
     * Adapts a CORBA Synchronization so it can sit in _syncs next to local ones; after_completion
     * receives the status converted to its CosTransactions value.
     */
    static class remoteSynchronizationWrapper implements Synchronization {
        org.omg.CosTransactions.Synchronization _sync;

        remoteSynchronizationWrapper(org.omg.CosTransactions.Synchronization sync) {
            _sync = sync;
        }

        public void beforeCompletion() {
            try {
                _sync.before_completion();
            } catch (Throwable ex) {
                // failures of the remote callback are ignored
            }
        }
        public void afterCompletion(int status) {
            try {
                _sync.after_completion(StatusMap.XAStatus_to_CosStatus(status));
            } catch (Throwable ex) {
                // failures of the remote callback are ignored
            }
        }
    } // remoteSynchronizationWrapper

    //=================================================
    // dp stuf
    //-------------------------------------------------
    abstract String get_dbgname();
    abstract String get_dpname();

    /**
     * Debug output to standard out, prefixed with "JTS_" and the subclass's get_dpname() text.
     */
    protected void dp(String msg) {
        System.out.println("JTS_"+get_dpname()+msg);
    }

    /**
     * Same prefix as dp, with a warning label and blank lines before and after.
     */
    protected void dw(String msg) {
        System.out.println("\nWARNING: JTS_"+get_dpname()+msg+"\n");
    } // dw(...)

    /**
     * Prints msg and then a stack trace; for one specific exception class, matched by its name,
     * the trace of its linked exception is printed instead.
     */
    protected void dpXAExc(XAException xaex, String msg) {
        Exception ex = xaex;
        dp(msg);

        try {
            Class xaexcls = xaex.getClass();

            if (xaexcls.getName().equals("com.syrorio.jms.api.JMQXAException")) {
                // The linked exception is fetched by reflection, so this class needs no
                // compile-time dependency on that exception type; a null result or any reflection
                // failure falls back to the original exception.
                Method m = xaexcls.getMethod("getLinkedException");

                if (m != null) {
                    ex = (Exception)m.invoke(xaex);
                }
                if (ex == null) {
                    ex = xaex;
                }
            }
        } catch (Throwable t) { ; }

        System.out.println("----------[ Exception StackTrace ]----------");
        ex.printStackTrace();
        System.out.println("--------------------------------------------");
    } // dpXAExc(...)

} // TransactionImpl
