/*
 * Implements the OTS Current interface by delegating begin, commit, rollback, suspend, resume,
 * timeout and status calls to a TransactionManagerImpl and converting its javax.transaction
 * exceptions into OTS exceptions. Four interceptor hooks carry a PropagationContext across calls.
 * An outgoing request writes the current transaction's context, and an incoming request adopts any
 * context whose formatID is not -1. An outgoing reply echoes the imported ID, and an incoming
 * reply is checked against the local transaction. All hooks read the transaction context held by
 * the manager. An otid formatID of -1 marks the shared empty context.
 */
package com.syrorio.jts.core;

import com.syrorio.jbroker.orb.LocalityConstrainedObject;
import com.syrorio.jbroker.orb.ORB;
import com.syrorio.jts.util.ErrorMessages;

import javax.transaction.NotSupportedException;
import javax.transaction.UserTransaction;

import org.omg.CORBA.Any;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INVALID_TRANSACTION;
import org.omg.CORBA.TRANSACTION_ROLLEDBACK;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CosTransactions.PropagationContext;
import org.omg.CosTransactions.PropagationContextHelper;
import org.omg.CosTransactions.Status;
import org.omg.CosTransactions.TransIdentity;
import org.omg.CosTransactions.TransactionFactory;
import org.omg.CosTransactions.otid_t;

//////////////////////////////////////////////////////////////////////////////
// TransactionCurrentImpl - current transaction interface (OTS)
//////////////////////////////////////////////////////////////////////////////

public class TransactionCurrentImpl extends LocalityConstrainedObject
    implements org.omg.CosTransactions.Current
{
    // debug flags
    
    public static boolean _debug = JtsDebug.haveDebug('J');
    /**
     * These flags are read once when the class loads. _debug traces each hook step, _dbgex traces
     * only error paths, and _dump prints stack traces of caught exceptions.
     */
    public static boolean _dbgex = JtsDebug.haveDebug('j');
    public static boolean _dump  = JtsDebug.haveDebug('S');

    // instance data
    
    private final ORB                    _orb;
    private final UserTransaction        _userTx;
    private final TransactionManagerImpl _factory;
    /**
     * Shared by all instances and built lazily by getEmptyContext. It carries a null transaction
     * identity whose otid formatID is -1.
     */
    private static PropagationContext    _emptyContext = null;

    //
    // CTOR
    //

    public
    TransactionCurrentImpl(ORB orb, TransactionManagerImpl factory)
    {
        _orb = orb;
        _factory = factory;
        // The UserTransaction view is built over the same ORB and manager, so both front ends go
        // through one manager.
        _userTx = new UserTransactionImpl(_orb, _factory);
    }

    PropagationContext
    getEmptyContext()
    {
        // The context is built on first use with timeout 0, no parents, an empty tid and an Any
        // holding false as implementation-specific data. Later calls return the same object.
        if (_emptyContext == null)
        {
            Any omgany = _factory.getORB().create_any();
            omgany.insert_boolean(false);
            _emptyContext = new PropagationContext(0, 
                                                   new TransIdentity(null, null, new otid_t(-1, 0, new byte[0]) ),
                                                   new TransIdentity[0],
                                                   omgany
                                                  );
        }

        return _emptyContext;
    }

    TransactionFactory
    getTransactionFactory()
    {
        // The manager object is cast directly, so it must also implement TransactionFactory, or
        // the cast throws ClassCastException.
        return (org.omg.CosTransactions.TransactionFactory)_factory;
    }

    ////////////////////////////////////////////////////////////////////////////
    // accessors
    ////////////////////////////////////////////////////////////////////////////

    public UserTransaction
    getUserTransaction()
    {
        return _userTx;
    }

    ////////////////////////////////////////////////////////////////////////////
    // interceptor stubs
    ////////////////////////////////////////////////////////////////////////////

    public void
    handle_sendingRequest(int reqid, OutputStream out)
    {
        // Outgoing request. When a transaction is current, its propagation context is written into
        // the request; otherwise the empty context is.
        if (_debug)
            dp("SendingRequest ["+reqid+"]");

        // Start from the empty context. It is replaced only when a transaction is current and can
        // supply its own context.
        PropagationContext declaredContext = this.getEmptyContext();
        TransactionImpl transimp = (TransactionImpl)_factory.getTransContext().getTransaction();

        // propagate the current transaction's context, if there is one
        if (transimp != null)
        {
            try
            {
                declaredContext = transimp.get_txcontext();

                if (_debug)
                    dp("SendingRequest ["+reqid+"] - "+transimp.get_dbgname()+" --->");
            }
            catch (org.omg.CosTransactions.Unavailable e)
            {
                if (_dump)
                    e.printStackTrace();

                // If the context is unavailable and the transaction is no longer active, the
                // request fails before it is sent, with minor code 2 and COMPLETED_NO. If the
                // transaction is still active, the request goes out with the empty context.
                if (!transimp.isActive())
                {
                    if (_debug || _dbgex)
                        dp("SendingRequest ["+reqid+"] - INVALID_TRANS : "+e);

                    throw new INVALID_TRANSACTION(e.toString(), 2, CompletionStatus.COMPLETED_NO);
                }

                if (_debug)
                    dp("SendingRequest ["+reqid+"] - NULL(inactive) --->");
            }
        }

        else
        if (_debug)
            dp("SendingRequest ["+reqid+"] - NULL --->");

        // A context is written on every path, empty or not, because handle_receivedRequest reads
        // one from every request before anything else.
        PropagationContextHelper.write(out, declaredContext);
    }

    public void
    handle_receivedReply(int reqid, InputStream in, java.lang.Exception ex)
    {
        if (_debug)
            dp("ReceivedReply  ["+reqid+"] "+(ex == null ? "" : "EXC:<"+ex+">"));

        // handle_sendingReply writes a context even before it throws, so one is read here before
        // any check.
        PropagationContext context = PropagationContextHelper.read(in);
        TransactionImpl transaction = (TransactionImpl)_factory.getTransContext().getTransaction();

        if (transaction != null)
        {
            // If the reply names a different global transaction from the caller's current one, the
            // call fails with minor code 3 and COMPLETED_MAYBE, because the remote work may or may
            // not have completed.
            if (!transaction.sameGlobalID(context.current.otid))
            {
                if (_debug || _dbgex)
                    dp("ReceivedReply   ["+reqid+"] - WrongTrans[loc:"+transaction+
                        "<->imp:null] <---");

                throw new INVALID_TRANSACTION(ErrorMessages.getResString(ErrorMessages.ERR_INVALID_TRANS_REPLY_MISMATCH),
                                              3, CompletionStatus.COMPLETED_MAYBE);
            }

            else
            if (ex instanceof org.omg.CORBA.SystemException)
            {
                if (_dump)
                    ex.printStackTrace();

                // A system exception in a reply while the local transaction is still active marks
                // it rollback-only and then reports TRANSACTION_ROLLEDBACK with minor code 4. A
                // failure while marking is only dumped, so the rolled-back exception is still
                // thrown. If the transaction is no longer active, nothing more is thrown here.
                if (transaction.isActive())
                {
                    try
                    {
                        rollback_only();
                    }
                    catch (Exception ex2)
                    {
                        if (_dump)
                            ex2.printStackTrace();
                    }

                    if (_debug || _dbgex)
                        dp("ReceivedReply  ["+reqid+"] - "+transaction.get_dbgname()+" ROLLEDBACK");

                    throw new TRANSACTION_ROLLEDBACK(ErrorMessages.getResString(ErrorMessages.ERR_INVALID_TRANS_REPLY_ROLLEDBACK),
                                                     4, CompletionStatus.COMPLETED_NO);
                }
            }
        }

        else
        {
            // There is no local transaction, but the reply names one (its formatID is not -1). The
            // callee ran under a transaction the caller does not hold, which gives minor code 5.
            if (context.current.otid.formatID != -1)
            {
                if (_debug || _dbgex)
                    dp("ReceivedReply   ["+reqid+"] - WrongTrans[loc:null<->imp:xxx] <---");

                throw new INVALID_TRANSACTION(ErrorMessages.getResString(ErrorMessages.ERR_INVALID_TRANS_REPLY_NULL),
                                          5, CompletionStatus.COMPLETED_MAYBE);
            }
        }

        if (_debug)
            dp("ReceivedReply  ["+reqid+"] - "+(transaction == null ? "NULL" : transaction.get_dbgname())+" <---");
    }

    public void
    handle_receivedRequest(int reqid, InputStream input)
    {
        if (_debug)
            dp("ReceivedRequest["+reqid+"]");    

        PropagationContext context =
            PropagationContextHelper.read(input);

        // A formatID of -1 is the empty context from getEmptyContext, so nothing is adopted and
        // the request proceeds without a transaction.
        if (context.current.otid.formatID == -1)
        {
            if (_debug)
                dp("ReceivedRequest["+reqid+"] - NULL <---");
        }

        else
        {
            if (_debug)
                dp("ReceivedRequest["+reqid+"] - "+context.current.otid.formatID+" <----");

            try
            {
                // Any formatID other than -1 hands the context to the manager. If the manager
                // refuses it with NotSupportedException, the result is INVALID_TRANSACTION with
                // COMPLETED_NO.
                _factory.adoptPropagated(context);
            }
            catch (NotSupportedException ex)
            {
                if (_debug || _dbgex)
                    dp("ReceivedRequest["+reqid+"] - NotSupported");

                if (_dump)
                    ex.printStackTrace();

                throw new INVALID_TRANSACTION(ErrorMessages.getResString(ErrorMessages.ERR_INVALID_TRANS_REPLY_MISMATCH),
                                              5, CompletionStatus.COMPLETED_NO);
            }
        }
    }

    public void
    handle_sendingReply(int reqid, OutputStream out)
    {
        if (_debug)
            dp("SendingReply   ["+reqid+"]");

        // The reply is decided from two values in the thread's context, the imported TID and the
        // current transaction, tested in the order below. The first failing test picks the minor
        // code, from 6 to 9.
        TransContext transContext = _factory.getTransContext();
        GlobalTransactionID importedTID = transContext.getImportedTID();
        TransactionImpl transimp = (TransactionImpl)transContext.getTransaction();
        PropagationContext declaredContext = this.getEmptyContext();
        String errorMsg = null;
        org.omg.CORBA.INVALID_TRANSACTION invtran = null;

        // send null, if null
        if (importedTID == null && transimp == null)
        {
            if (_debug)
                dp("SendingReply   ["+reqid+"] - NULL<->NULL --->");

            // Neither side has a transaction, so the empty context is written and the method
            // returns early without an error.
            PropagationContextHelper.write(out, getEmptyContext());
            return;
        }

        else
        if (importedTID == null)
        {
            // active txn, but null in/out
            if (_debug || _dbgex)
                dp("SendingReply   ["+reqid+"] - INVALID_TRAN imp:NULL<->"+
                    transimp.get_dbgname()+" --->");

            // A transaction is current, but none came in with the request.
            errorMsg = ErrorMessages.getResString(ErrorMessages.ERR_INVALID_TRANS_REPLY_MISMATCH);
            invtran  = new INVALID_TRANSACTION(errorMsg,
                                               6, CompletionStatus.COMPLETED_YES);
        }

        else
        if (transimp == null)
        {
            // local txn is null, but in/out is active
            if (_debug || _dbgex)
                dp("SendingReply   ["+reqid+"] - INVALID_TRANS imp:XXX<->NULL --->");

            // A transaction was imported, but none is current any longer at reply time.
            errorMsg = ErrorMessages.getResString(ErrorMessages.ERR_INVALID_TRANS_REPLY_LOCTERM);
            invtran  = new INVALID_TRANSACTION(errorMsg,
                                               7, CompletionStatus.COMPLETED_YES);
        }

        else
        if (transimp.isNoTransaction())
        {
            if (_debug || _dbgex)
                dp("SendingReply   ["+reqid+"] - INVALID_TRANS (inactiveLocal)imp:XXX<->"+
                    transimp.get_dbgname()+" --->");

            errorMsg = ErrorMessages.getResString(ErrorMessages.ERR_INVALID_TRANS_REPLY_LOCINACTIVE);
            invtran  = new INVALID_TRANSACTION(errorMsg,
                                               8, CompletionStatus.COMPLETED_YES);
        }

        else
        if (!transimp.sameGlobalID(importedTID.getOTID()))
        {
            if (_debug || _dbgex)
                dp("SendingReply   ["+reqid+"] - INVALID_TRANS (ID mismatch)imp:XXX<->"+
                    transimp.get_dbgname()+" --->");

            errorMsg = ErrorMessages.getResString(ErrorMessages.ERR_INVALID_TRANS_REPLY_MISMATCH);
            invtran  = new INVALID_TRANSACTION(errorMsg,
                                               9, CompletionStatus.COMPLETED_YES);
        }

        // imported and local are identical if we're here
        else
        {
            if (_debug)
                dp("SendingReply   ["+reqid+"] - Ok --->");

            // Echo the imported otid in a new context, reusing the empty context's implementation
            // data, so the caller's handle_receivedReply finds its own global ID.
            declaredContext = new PropagationContext(0,
                                                     new org.omg.CosTransactions.TransIdentity(null, null, importedTID.getOTID()),
                                                     new org.omg.CosTransactions.TransIdentity[0],
                                                     getEmptyContext().implementation_specific_data);
        }

        // The context is written before any error is raised, so the caller always has one to read;
        // on the error paths it is the empty context.
        PropagationContextHelper.write(out, declaredContext);

        // The error is raised only after writing, with COMPLETED_YES because the invocation itself
        // has already run.
        if (invtran != null)
            throw invtran;
    }

    ////////////////////////////////////////////////////////////////////////////
    // OTS Current interface
    ////////////////////////////////////////////////////////////////////////////

    public void begin()
        throws org.omg.CosTransactions.SubtransactionsUnavailable
    {
        try
        {
            // Both checked failures from the manager become SubtransactionsUnavailable, the only
            // exception this OTS method declares. These include NotSupportedException, which JTA
            // uses to refuse a nested begin.
            _factory.begin();
        }
        catch (javax.transaction.NotSupportedException e)
        {
            throw new org.omg.CosTransactions.SubtransactionsUnavailable();
        }
        catch (javax.transaction.SystemException e)
        {
            throw new org.omg.CosTransactions.SubtransactionsUnavailable();
        }
    }

    public void commit(boolean rpo)
        throws org.omg.CosTransactions.NoTransaction,
               org.omg.CosTransactions.HeuristicMixed,
               org.omg.CosTransactions.HeuristicHazard
    {
        try
        {
            // Each manager failure maps to one of the three declared OTS exceptions.
            // HeuristicMixed and HeuristicHazard come from the two heuristic failures. Rollback,
            // security, state and system failures all become NoTransaction.
            _factory.commit();
        }
        catch (javax.transaction.RollbackException e)
        {
            if (_dump)
                e.printStackTrace();

            throw new org.omg.CosTransactions.NoTransaction();
        }
        catch (javax.transaction.HeuristicMixedException e)
        {
            if (_dump)
                e.printStackTrace();

            throw new org.omg.CosTransactions.HeuristicMixed();
        }
        catch (javax.transaction.HeuristicRollbackException e)
        {
            if (_dump)
                e.printStackTrace();

            throw new org.omg.CosTransactions.HeuristicHazard();
        }
        catch (java.lang.SecurityException e)
        {
            if (_dump)
                e.printStackTrace();

            throw new org.omg.CosTransactions.NoTransaction();
        }
        catch (java.lang.IllegalStateException e)
        {
            if (_dump)
                e.printStackTrace();

            throw new org.omg.CosTransactions.NoTransaction();
        }
        catch (javax.transaction.SystemException e)
        {
            if (_dump)
                e.printStackTrace();

            throw new org.omg.CosTransactions.NoTransaction();
        }
    }

    public void rollback()
        throws org.omg.CosTransactions.NoTransaction
    {
        try
        {
            // Security, state and system failures from the manager all become NoTransaction.
            _factory.rollback();
        }

        catch (java.lang.SecurityException e)
        {
            if (_dump)
                e.printStackTrace();

            throw new org.omg.CosTransactions.NoTransaction();
        }
        catch (java.lang.IllegalStateException e)
        {
            if (_dump)
                e.printStackTrace();

            throw new org.omg.CosTransactions.NoTransaction();
        }
        catch (javax.transaction.SystemException e)
        {
            if (_dump)
                e.printStackTrace();

            throw new org.omg.CosTransactions.NoTransaction();
        }
    }

    public void rollback_only()
        throws org.omg.CosTransactions.NoTransaction
    {
        try
        {
            // handle_receivedReply also calls this to doom the transaction after a remote system
            // exception.
            _factory.setRollbackOnly();
        }

        catch (IllegalStateException e)
        {
            if (_dump)
                e.printStackTrace();

            throw new org.omg.CosTransactions.NoTransaction();
        }
        catch (javax.transaction.SystemException e)
        {
            if (_dump)
                e.printStackTrace();

            throw new org.omg.CosTransactions.NoTransaction();
        }
    }

    public org.omg.CosTransactions.Status get_status()
    {
        try
        {
            // The manager's integer status is mapped through StatusMap, so an integer it does not
            // list comes back as StatusUnknown. A SystemException is reported as
            // StatusNoTransaction.
            return StatusMap.XAStatus_to_CosStatus(_factory.getStatus());
        }
        catch (javax.transaction.SystemException e)
        {
            if (_dump)
                e.printStackTrace();

            return Status.StatusNoTransaction;
        }
    }

    public String get_transaction_name()
    {
        // Returns null when no control is found, including when getLocalControl failed, and also
        // when the coordinator is unavailable.
        org.omg.CosTransactions.Control cntrl = get_control();

        if (cntrl != null)
        {
            try
            {
                return cntrl.get_coordinator().get_transaction_name();
            }
            catch (org.omg.CosTransactions.Unavailable e)
            {
                if (_dump)
                    e.printStackTrace();
            }
        }

        return null;
    }

    public void set_timeout(int seconds)
    {
        try
        {
            // A SystemException is only dumped, so the caller of set_timeout never sees an error.
            _factory.setTransactionTimeout(seconds);
        }
        catch (javax.transaction.SystemException ex)
        {
            if (_dump)
                ex.printStackTrace();
        }
    }

    public int get_timeout()
    {
        TransContext transContext = _factory.getTransContext();

        // Returns the timeout in seconds as held by the context, or 0 when the manager has no
        // context.
        if (transContext != null)
            return transContext.getTimeout();
        else
            return 0;
    }

    public org.omg.CosTransactions.Control get_control()
    {
        TransactionImpl transimp = (TransactionImpl)_factory.getTransContext().getTransaction();
        org.omg.CosTransactions.Control control = null;

        if (transimp != null)
        {
            try
            {
                // If getLocalControl throws a SystemException, control stays null, so callers
                // cannot tell that failure apart from having no transaction.
                control = transimp.getLocalControl();
            }
            catch (javax.transaction.SystemException e)
            {
                if (_dump)
                    e.printStackTrace();
            }
        }

        return control;
    }

    public org.omg.CosTransactions.Control suspend()
    {
        org.omg.CosTransactions.Control control;
        javax.transaction.Transaction txn = null;

        // Any exception yields null. This includes the NullPointerException or ClassCastException
        // raised when suspend returns null or a transaction that is not a TransactionImpl.
        try
        {
            txn = _factory.suspend();
            control = ((TransactionImpl)txn).getLocalControl();
       }
       catch (Exception ex)
       {
           if (_dump)
               ex.printStackTrace();

           control = null;
       }

       return control;
    }

    public void resume(org.omg.CosTransactions.Control control)
        throws org.omg.CosTransactions.InvalidControl
    {
        try
        {
            // The control must map, through the manager's POA, to a ControlImpl servant. Anything
            // else fails inside the try and ends as InvalidControl.
            ControlImpl cImp = (ControlImpl)_factory.getPOA().reference_to_servant(control);
            TransactionImpl transaction = cImp.getTransaction(); 
            _factory.resume(transaction);
        }
        catch (javax.transaction.InvalidTransactionException ex)
        {
            if (_debug || _dbgex)
                dp("resume "+ex);

            if (_dump)
                ex.printStackTrace();

            throw new org.omg.CosTransactions.InvalidControl();
        }
        catch (java.lang.IllegalStateException ex)
        {
            if (_debug || _dbgex)
                dp("resume "+ex);

            if (_dump)
                ex.printStackTrace();

            throw new org.omg.CosTransactions.InvalidControl();
        }
        catch (javax.transaction.SystemException ex)
        {
            if (_debug || _dbgex)
                dp("resume "+ex);

            if (_dump)
                ex.printStackTrace();

            throw new org.omg.CosTransactions.InvalidControl();
        }
        catch (Throwable everything)
        {
            // This last clause turns every other throwable, including errors, into InvalidControl,
            // so no other throwable escapes resume.
            if (_debug || _dbgex)
                dp("resume "+everything);

            if (_debug || _dbgex || _dump)
                everything.printStackTrace();

            throw new org.omg.CosTransactions.InvalidControl();
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    // private methods
    ////////////////////////////////////////////////////////////////////////////

    // display debugging information
    private static void
    dp(String msg)
    {
        // Debug output goes to standard output with one fixed prefix, whichever flag enabled it.
        java.lang.System.out.println("JTS_TransCurnt - "+msg);
    }
}

// end-of-file
