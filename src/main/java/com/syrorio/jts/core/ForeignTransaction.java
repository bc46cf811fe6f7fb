/*
 * Runs a transaction imported from a remote coordinator as a local subordinate, built from the
 * propagation context and a local xid derived from the imported one. Local XA resources enlist
 * through the inherited NativeTransaction logic, but enlistment first activates a CORBA Resource
 * servant and registers it with the remote coordinator; the returned RecoveryCoordinator is later
 * written into the prepare log record. Local commit and rollback always throw, so completion
 * arrives through the ResourceImpl callbacks, which call res_prepare, res_commit, res_rollback or
 * commit_one_phase. After a successful completion the imported xid is unmapped in the transaction
 * manager, the manager is told a foreign transaction finished, and the servant is deactivated and
 * dropped.
 */
package com.syrorio.jts.core;

import com.syrorio.jts.JBCoordinatorHelper;
import com.syrorio.jts.api.OnePhaseResource;
import com.syrorio.jts.util.ErrorMessages;
import com.syrorio.jts.util.LogException;
import com.syrorio.jts.util.LogRecord;

import java.io.IOException;

import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.SystemException;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;

import org.omg.CORBA.COMM_FAILURE;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CosTransactions.Coordinator;
import org.omg.CosTransactions.HeuristicCommit;
import org.omg.CosTransactions.HeuristicHazard;
import org.omg.CosTransactions.HeuristicMixed;
import org.omg.CosTransactions.HeuristicRollback;
import org.omg.CosTransactions.Inactive;
import org.omg.CosTransactions.NotPrepared;
import org.omg.CosTransactions.PropagationContext;
import org.omg.CosTransactions.RecoveryCoordinator;
import org.omg.CosTransactions.Resource;
import org.omg.CosTransactions.ResourcePOA;
import org.omg.CosTransactions.Unavailable;
import org.omg.CosTransactions.Vote;
import org.omg.CosTransactions.otid_t;

class ForeignTransaction extends NativeTransaction {
    /**
     * Servant reference activated lazily by ensureResource; it is set back to null after
     * completion deactivates it.
     */
    private Resource _resource;
    /**
     * Set by registration with the remote coordinator; once non-null, later two-phase enlistments
     * skip registering again, and createPrepareRecord writes it to the log.
     */
    private RecoveryCoordinator _recovery;
    /**
     * The global id as received from the remote side, kept apart from the local _xid; it is the
     * key for sameGlobalID and for unmapping in the transaction manager.
     */
    private GlobalTransactionID _importedXID;
    private boolean _isJBKR;

    /**
     * Starts in CASE0 with a local xid derived from the imported one; the ControlImpl gets the
     * context's terminator and coordinator, which setRollbackOnly and enlistResource later reach
     * through get_coordinator.
     */
    ForeignTransaction(TransactionManagerImpl tm,
                     PropagationContext pt,
                     GlobalTransactionID xid,
                     long timeout) {
        super(tm, timeout);
        _state = CASE0;
        _importedXID = xid;
        _xid = GlobalTransactionID.makeLocalXID(tm, _importedXID);
        _isJBKR = _xid.isJBKR();
        this._isForeign = true;
        this._propagationContext = pt;
        this._controlImpl = new ControlImpl(this,
                                              pt.current.term, pt.current.coord);
        _resource = null;
        _recovery = null;
    }

    boolean sameGlobalID(otid_t xid) {
        // Matches against the imported id, not the local _xid.
        return _importedXID.equals(xid);
    }

    /**
     * Synchronized so that concurrent callers share one servant; it is activated under the
     * "Resource/" prefix keyed by the local xid, and the same reference is returned until a
     * completion path nulls it.
     */
    synchronized Resource ensureResource()
        throws SystemException {
        if ( _resource == null ) {
            ResourcePOA resource = new ResourceImpl(this);
            this._resource = (Resource)
                _tm.activate(resource, "Resource/", _xid);
        }
        return _resource;
    }

    /*
     * Transaction :
     */
    public synchronized void setRollbackOnly()
        throws IllegalStateException, SystemException {
        // The local mark is set first, then forwarded to the remote coordinator so the whole
        // global transaction rolls back; if the remote call fails with Unavailable or Inactive the
        // local mark still stays set.
        super.setRollbackOnly();
        try {
            this._controlImpl.get_coordinator().rollback_only();
        } catch ( Unavailable ex ) {
            throw new IllegalStateException();
        } catch ( Inactive ex ) {
            throw new IllegalStateException();
        }
    }

    public synchronized boolean enlistResource(XAResource xar)
        throws RollbackException, IllegalStateException, SystemException {
        // A null resource is refused with false; a status other than active throws
        // RollbackException for rolling back or rolled back, and IllegalStateException with the
        // status name otherwise.
        if ( xar == null ) {
            if ( TransactionImpl._debug ) {
                dp("enlist(NULL)->false");
            }
            return false;
        }

        int stat = getStatus();       
        if ( stat != Status.STATUS_ACTIVE ) {
            if ( stat == Status.STATUS_ROLLING_BACK ||
                 stat == Status.STATUS_ROLLEDBACK ) {
                if ( TransactionImpl._debug ) {
                    dp("enlist(" + xar + ")->RollbackException");
                }
                throw new RollbackException(ErrorMessages.
                                            getResString(ErrorMessages.ERR_ENLIST_ROLLBACK));
            }
            if ( TransactionImpl._debug ) {
                dp("enlist(" + xar + ")->IllegalState(!Active)");
            }
            throw new IllegalStateException(ErrorMessages.
                                            getResString(ErrorMessages.ERR_ENLIST_INACTIVE)
                                            + " " + StatusMap.toString(stat));
        }

        Coordinator coord = null;
        try {
            // The servant must exist before registration, because the one-phase branch passes
            // _resource directly instead of calling ensureResource.
            this.ensureResource();
            coord = this._controlImpl.get_coordinator();
        } catch ( Unavailable ex ) {    
            if ( TransactionImpl._debug ) {
                dp("enlist(" + xar + ")->IllegalState(Unavailable)");
            }	
            throw new IllegalStateException();
        } catch ( Exception ex ) {	
            if ( TransactionImpl._debug ) {
                dp("enlist(" + xar + ")->SystemException()" + ex);
            }
            throw genSystemException(ex);
        } 

        if (  coord == null )  {
            if (TransactionImpl._debug) {
                dp("enlist(" + xar + ")->IllegalState(coord=null)");
            }
            throw new IllegalStateException();
        }

        // A OnePhaseResource needs a coordinator that answers to the JBCoordinator interface id;
        // this registration has no _recovery check, so each such enlistment registers again and
        // replaces _recovery.
        if ( xar instanceof OnePhaseResource ) {
            if ( !coord._is_a(JBCoordinatorHelper.id())) {
                if ( TransactionImpl._debug ) {
                    dp("register_1PH(" + xar + ")->IllegalState(NOT-JBrokerJTS)");
                }	
                throw new IllegalStateException();
            } else {
                try {
                    this._recovery =
                        JBCoordinatorHelper.narrow(coord).
                        register_1PH_resource(_resource);
                    if ( TransactionImpl._debug ) {
                        dp("register_1PH - Ok");
                    }
                } catch ( Inactive ex ) {
                    if ( TransactionImpl._debug ) {
                        dp("register_1PH(" + xar + ")->IllegalState(Inactive)");
                    }	
                    throw new IllegalStateException();
                } catch ( Exception ex ) {
                    if ( TransactionImpl._debug ) {
                        dp("register_1PH(" + xar + ")->SystemException()" + ex);
                    }	
                    throw genSystemException(ex);
                }
            }
        } else {
            // Two-phase registration happens at most once per transaction. On COMM_FAILURE it
            // retries: count goes 1 to 2 after the first failure and 2 to 3 after the second, and
            // the third failure meets count >= 3 and throws, so at most three attempts are made.
            if ( this._recovery == null ) {
                int			count = 1;

                while ( this._recovery == null ) {
                    try {
                        this._recovery =
                            coord.register_resource(ensureResource());
                        break;
                    } catch ( Inactive ex ) {
                        if ( TransactionImpl._debug ) {
                            dp("register(" + xar + ")->IllegalState(Inactive)");
                        }	
                        throw new IllegalStateException();
                    } catch ( COMM_FAILURE ex ) {
                        if ( TransactionImpl._debug ) {
                            dp("register(" + xar + ")->COMM-FAIULRE ; retry " +
                               count);
                        }
                        if ( count >= 3 ) 
                            throw genSystemException(ex);
                        count++;
                    } catch ( Exception e ) {
                        if ( TransactionImpl._debug ) {
                            dp("register(" + xar + ")->SystemException()" + e);
                        }	
                        throw genSystemException(e);
                    }
                }
            }
        }

        // Local enlistment runs only after registration succeeded, so the remote coordinator
        // already knows the servant that will drive this resource's completion.
        return super.enlistResource(xar);
    }

    public synchronized boolean delistResource(XAResource xar, int flags)
        throws IllegalStateException, SystemException {
	
        // Null is refused with false; delisting from any status but active throws
        // IllegalStateException naming the status.
        if ( xar == null ) {
            return(false);
        }

        int st = getStatus();

        if ( st != Status.STATUS_ACTIVE ) {
            if ( TransactionImpl._debug ) {
                dp("delist(" +  xar + ")->IllegalState(!Active)");
            }
            throw new IllegalStateException(ErrorMessages.getResString(ErrorMessages.ERR_DELIST_INACTIVE)+" "+StatusMap.toString(st));
        }

        return super.delistResource(xar, flags);
    }

    public synchronized void rollback()
        throws SystemException, IllegalStateException {
        // An imported transaction cannot be rolled back by a local caller; it is always reported
        // as a SystemException.
        throw genSystemException(ErrorMessages.ERR_REMOTE_ROLLBACK);
    }

    public synchronized void commit()
        throws RollbackException,
               HeuristicMixedException,
               HeuristicRollbackException,
               SecurityException,
               IllegalStateException,
               SystemException {
        // Likewise a local commit is always refused, since the remote coordinator owns the
        // outcome.
        throw genSystemException(ErrorMessages.ERR_REMOTE_COMMIT);  
    }

    /*
     * JTS Resource calls :
     */
    public synchronized void res_rollback()
        throws IllegalStateException, SystemException { 
        // Allowed from active, marked-rollback or prepared status, and refused while a commit is
        // in progress, so a rollback cannot race the commit phase.
        XAException		xaex = null;
        int			stat = getStatus();
        if ( ! ((stat == Status.STATUS_ACTIVE) ||
                (stat == Status.STATUS_MARKED_ROLLBACK) ||
                (stat == Status.STATUS_PREPARED)) ) {
            if ( TransactionImpl._debug ) {
                dp("rollback->IllegalStateException(" +
                   StatusMap.toString(stat) + ")");
            }
            throw new IllegalStateException();
        }
        if ( _committing ) {
            if ( TransactionImpl._debug ) {
                super.dp("rollback->IllegalStateException(commiting)");
            }
            throw new IllegalStateException();
        }
        // The imported xid is unmapped and the servant deactivated after local rollback. Clearing
        // _resource means a later ensureResource would activate a new servant. Prepared branches
        // are rolled back as a failed commit would roll them back, and their prepare record is
        // closed with a done record.
        _tm.clearTransactionXid(_importedXID);
        // The prepared path runs after-completion callbacks and clears the one-phase resource
        // here, while the other path leaves all of that to the inherited rollback.
        if ( stat == Status.STATUS_PREPARED ) {
            CommitArg arg = new CommitArg();
            arg._commit = false;
            commit_2PH_commitAll(arg);
            commit_2PH_logCommit(arg);
            notifyAfterCompletion();
            clearOnePhaseResource();
        } else {
            super.rollback();
        }
        // These steps run only if the rollback above returned normally; an exception leaves the
        // servant active and _resource set.
        _tm.notifyForeignTransactionCompleted();
        _tm.deactivate(_resource);
        _resource = null;
    }

    synchronized void commit_one_phase() 
        throws RollbackException,
               HeuristicMixedException,
               HeuristicRollbackException,
               SecurityException,
               IllegalStateException,
               SystemException {
        // A repeated call after commit is a no-op. Otherwise the inherited one-phase commit does
        // the work, and cleanup follows only when it returns normally.
        if ( getStatus() == Status.STATUS_COMMITTED ) {
            return; 
        } else {
            super.commit();
            _tm.clearTransactionXid(_importedXID);
            _tm.notifyForeignTransactionCompleted();
            _tm.deactivate(_resource);
            _resource = null;
        }
    }

    synchronized int res_prepare()
        throws RollbackException, IllegalStateException, SystemException {

        CommitArg	arg = new CommitArg();
        int			stat = getStatus();

        // Prepare is allowed only from active status with no commit in progress. Rollback-related
        // statuses throw RollbackException, which ResourceImpl turns into VoteRollback; any other
        // status throws IllegalStateException.
        if ( stat!=Status.STATUS_ACTIVE || _committing ) {
            if ( stat==Status.STATUS_MARKED_ROLLBACK ||
                 stat==Status.STATUS_ROLLEDBACK ||
                 stat==Status.STATUS_ROLLING_BACK )  {
                if ( TransactionImpl._debug ) {
                    dp("prepare()->RollbackException()");
                }
                throw new RollbackException();
            } else {
                if ( TransactionImpl._debug ) {
                    dp("prepare()->IllegalStateException(" +
                       StatusMap.toString(stat) + ")");
                }
                throw new IllegalStateException();
            }
        }

        // Order matters: synchronizations run before anything is logged, the log record is created
        // before the branches are prepared, and the prepare record is written only after all votes
        // are in.
        notifyBeforeCompletion();
        commit_2PH_logCreate(arg);
        commit_2PH_prepareAll(arg);
        commit_2PH_logPrepare(arg);

        // Failures are gathered in arg rather than thrown midway; after a failure the prepare log
        // step writes no record, and the error is reported here.
        if ( arg._ex != null ) {
            if ( arg._ex instanceof IllegalStateException ) {
                throw (IllegalStateException) arg._ex;
            } else if ( arg._ex instanceof XAException ) {
                // An XAException takes the XAException overload of genSystemException; other
                // failures take the generic one.
                throw genSystemException((XAException) arg._ex);
            } else {
                throw genSystemException(arg._ex);
            }
        }

        if ( TransactionImpl._debug ) {
            super.dp("prepare()->" + NativeTransaction.xapreparestatus(arg._prepstat));
        }

        // The XA prepare status gathered in arg; ResourceImpl maps it to a CORBA Vote through
        // VoteMap.
        return arg._prepstat;
    }

    public synchronized void res_commit()
        throws RollbackException,
               HeuristicMixedException,
               HeuristicRollbackException,
               SecurityException,
               IllegalStateException,
               SystemException {

        CommitArg	arg = null;
        int			st = getStatus();
  
        // Commit is accepted only from prepared status; rollback-related statuses throw
        // RollbackException and any other throws IllegalStateException.
        if ( st != Status.STATUS_PREPARED) {
            if ( st == Status.STATUS_MARKED_ROLLBACK ||
                 st == Status.STATUS_ROLLING_BACK ||
                 st == Status.STATUS_ROLLEDBACK) {
                if ( TransactionImpl._debug ) {
                    dp("commit()->RollbackException()");
                }
                throw new RollbackException();
            } else {
                if ( TransactionImpl._debug ) {
                    dp("commit()->IllegalStateException(" +
                       StatusMap.toString(st) + ")");
                }
                throw new IllegalStateException();
            }
        }
        arg = new CommitArg();
  
        commit_2PH_commitAll(arg);
        commit_2PH_logCommit(arg);
        notifyAfterCompletion();
        clearOnePhaseResource();
        // Cleanup runs before the gathered error is rethrown, so the xid is unmapped and the
        // servant deactivated even when a branch failed during commit.
        _tm.clearTransactionXid(_importedXID);
        _tm.notifyForeignTransactionCompleted();
        _tm.deactivate(_resource);
        _resource = null;

        rethrowCommitException(arg._ex);
    }

    /*
     * Recovery I/O
     */
    static String readRecoveryCoord(LogRecord input)
        throws IOException {
        // Reads a length-prefixed byte block and decodes it with the platform default charset,
        // matching writeRecoveryCoord. The result is the stringified reference, not a live object.
        byte	dt[] = new byte[input.readInt()];
        input.readFully(dt);
        return(new String(dt));
    }

    static void writeRecoveryCoord(LogRecord output, RecoveryCoordinator obj)
        throws IOException {
        // The reference is stringified through the ORB that owns it, and stored as an int length
        // followed by the default-charset bytes.
        String			str = ((ObjectImpl) obj)._orb().
            object_to_string((org.omg.CORBA.Object) obj);
        byte			dt[] = str.getBytes();
  
        if ( dt == null ) {
            throw new IOException();
        }
        output.writeInt(dt.length);
        output.write(dt);
    }

    protected LogRecord createPrepareRecord()
        throws IOException, LogException {
        // The record holds the local xid followed by the recovery coordinator, so it relies on
        // _recovery having been set by an earlier enlistment.
        LogRecord output = new LogRecord(LogRecord.TYPE_SUBC_PREPARED);
        _xid.output(output);
        writeRecoveryCoord(output, this._recovery);
        return output;
    }

    /*
     * Inner Classes
     */ 

    private static class ResourceImpl extends ResourcePOA {
        /**
         * _preped is set only when res_prepare returns normally. _completed is set only after a
         * completion call returns normally, and turns later rollback, commit or commit_one_phase
         * calls into no-ops.
         */
        ForeignTransaction		_trans;
        boolean					_preped;
        boolean					_completed;

        ResourceImpl(ForeignTransaction trans) {
            _trans = trans;
            _preped = false;
            _completed = false;
        }

        /*
         * IDL methods:
         */
        public synchronized Vote prepare()
            throws HeuristicMixed, HeuristicHazard {
            Vote		retval = null;

            try {
                // A RollbackException becomes a rollback vote rather than an error, and other
                // failures become HeuristicHazard. _preped stays false on any exception, so a
                // later commit throws NotPrepared.
                retval = VoteMap.XAtoVote(_trans.res_prepare());
                _preped = true;
            } catch ( RollbackException ex ) {
                retval = Vote.VoteRollback;
            } catch ( IllegalStateException ex ) {
                throw new HeuristicHazard();
            } catch ( javax.transaction.SystemException ex )  {
                throw new HeuristicHazard();
            }
            return(retval);
        }

        public synchronized void rollback()
            throws HeuristicCommit, HeuristicMixed, HeuristicHazard {

            try {
                // A second rollback is skipped. The finally block unmaps the imported xid even
                // when rollback throws, but _completed stays false in that case.
                if ( ! _completed ) {
                    _trans.res_rollback();
                } else {
                    if ( TransactionImpl._debug ) {
                        _trans.dp("rollback()-AlreadyCompeted");
                    }
                }
                _completed = true;
            } catch ( IllegalStateException ex ) {
                throw new HeuristicHazard();
            } catch ( javax.transaction.SystemException ex ) {
                throw new HeuristicHazard();
            } finally {
                _trans._tm.clearTransactionXid(_trans._importedXID);
            }        
        }

        public synchronized void commit()
            throws NotPrepared, HeuristicRollback, HeuristicMixed, HeuristicHazard {
            // Commit is refused unless prepare succeeded on this servant. Rollback and
            // heuristic-rollback outcomes map to HeuristicRollback, mixed maps to HeuristicMixed,
            // and every other failure maps to HeuristicHazard.
            if ( ! _preped ) {
                throw new NotPrepared();
            }
            try {
                if ( ! _completed ) {
                    _trans.res_commit();
                } else {
                    if ( TransactionImpl._debug ) {
                        _trans.dp("commit()-AlreadyCompeted");
                    }
                }
                _completed = true;
            } catch ( RollbackException ex ) {
                throw new HeuristicRollback();
            } catch ( HeuristicMixedException ex ) {
                throw new HeuristicMixed();
            } catch ( HeuristicRollbackException ex ) {
                throw new HeuristicRollback();
            } catch ( SecurityException ex ) {
                throw new HeuristicHazard();
            } catch ( IllegalStateException ex ) {
                throw new HeuristicHazard();
            } catch ( javax.transaction.SystemException ex ) {
                throw new HeuristicHazard();
            } finally {
                _trans._tm.clearTransactionXid(_trans._importedXID);
            }        
        }

        public synchronized void commit_one_phase()
            throws HeuristicHazard {
            try {
                // There is no _preped check here. Any exception from the local one-phase commit is
                // reported as HeuristicHazard, and the imported xid is unmapped either way.
                if ( ! _completed ) { 
                    _trans.commit_one_phase();
                } else {
                    if ( TransactionImpl._debug ) {
                        _trans.dp("commit1PH()-AlreadyCompeted");
                    }
                }
                _completed = true;
            } catch ( Exception ex ) {
                throw new HeuristicHazard();
            } finally {
                _trans._tm.clearTransactionXid(_trans._importedXID);
            }        
        }

        /**
         * Changes no state, so forgetting a heuristic outcome has no effect on this servant.
         */
        public synchronized void forget() {
            /* do nothing */
        }
    }

    
    /**
     * Debug labels built from _dbgIdentifier, marking output from imported transactions with a
     * ForeignTrn prefix.
     */
    String get_dbgname() {
        return("ForeignTrn[" + _dbgIdentifier + "]");
    }
    String get_dpname() {
        return("ForeignTrn - [" + _dbgIdentifier + "] ");
    }
}
