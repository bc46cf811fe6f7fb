/*
 * Acts as the transaction factory in a process without a transaction manager. create and recreate
 * go to the remote TransactionFactory resolved at construction, while a per-thread ThreadState in
 * the ThreadContext records the thread's Control and PropagationContext. The ORB hooks carry that
 * context: sendingRequest writes it or an empty context, and receivedRequest adopts a named
 * context as an ImportedControl. sendingReply returns only the otid, and receivedReply checks the
 * reply's otid against the thread's own. An otid formatID of -1 marks "no transaction" in every
 * hook.
 */
package com.syrorio.jts.client;

import com.syrorio.jbroker.api.transaction.ThreadContext;
import com.syrorio.jbroker.orb.LocalityConstrainedObject;
import com.syrorio.jts.api.TransactionService;
import com.syrorio.jts.util.ErrorMessages;

import java.util.Arrays;
import java.util.Properties;

import org.omg.CORBA.Any;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INITIALIZE;
import org.omg.CORBA.INVALID_TRANSACTION;
import org.omg.CORBA.ORBPackage.InvalidName;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CosTransactions.Control;
import org.omg.CosTransactions.Coordinator;
import org.omg.CosTransactions.PropagationContext;
import org.omg.CosTransactions.PropagationContextHelper;
import org.omg.CosTransactions.Terminator;
import org.omg.CosTransactions.TransIdentity;
import org.omg.CosTransactions.TransactionFactory;
import org.omg.CosTransactions.TransactionFactoryHelper;
import org.omg.CosTransactions.Unavailable;
import org.omg.CosTransactions.otid_t;

/**
 * Local TransactionFactory of an ORB without a transaction manager: transactions are created by
 * the transaction service of another process, the ORB's initial reference "TransactionFactory".
 * It keeps the calling thread's Control in the ThreadContext and propagates its context.
 */
public class TransactionFactoryImpl extends LocalityConstrainedObject implements TransactionFactory {
    private final org.omg.CORBA.ORB _orb;
    private final ThreadContext _threadContext;
    private final TransactionFactory _remote;
    private final int _defaultTimeout;
    /**
     * Created on first use by getEmptyContext and then reused for every request and reply that has
     * no transaction.
     */
    private PropagationContext _emptyContext;

    /**
     * What the thread holds: its transaction's Control and context (whose current.coord is the
     * transaction's Coordinator), and its timeout.
     */
    static final class ThreadState {
        Control control;
        PropagationContext context;
        int timeout;
    }

    /**
     * The Control of a transaction that a request brought: the coordinator and terminator of its
     * context, as the service's recreate wraps them, kept in this process. The service activates
     * a recreated Control under the transaction's name, so it can recreate one only once.
     */
    static final class ImportedControl extends LocalityConstrainedObject implements Control {
        private final PropagationContext _context;

        ImportedControl(PropagationContext context) {
            _context = context;
        }

        public Terminator get_terminator() throws Unavailable {
            // A null terminator in the context is reported as Unavailable instead of being
            // returned.
            if (_context.current.term == null)
                throw new Unavailable();
            return _context.current.term;
        }

        public Coordinator get_coordinator() throws Unavailable {
            if (_context.current.coord == null)
                throw new Unavailable();
            return _context.current.coord;
        }
    }

    public TransactionFactoryImpl(org.omg.CORBA.ORB orb, ThreadContext threadContext, Properties props) {
        _orb = orb;
        _threadContext = threadContext;
        // Gives the timeout a new thread starts with; a missing property gives 0, and a value that
        // is not a number makes construction fail with NumberFormatException.
        _defaultTimeout = Integer.parseInt(props.getProperty(TransactionService.PROPERTY_TRANSACTION_TIMEOUT, "0"));
        try {
            // Resolved once; without a TransactionFactory initial reference the service cannot
            // start, and INITIALIZE is thrown.
            _remote = TransactionFactoryHelper.narrow(orb.resolve_initial_references("TransactionFactory"));
        } catch (InvalidName e) {
            throw new INITIALIZE(e.toString());
        }
    }

    public Control create(int timeout) {
        return _remote.create(timeout);
    }

    public Control recreate(PropagationContext ctx) {
        return _remote.recreate(ctx);
    }

    ThreadState getThreadState() {
        // The state is created on first need with the default timeout and pushed, so later calls
        // get the same object back and change it in place.
        ThreadState state = (ThreadState)_threadContext.getContext();
        if (state == null) {
            state = new ThreadState();
            state.timeout = _defaultTimeout;
            _threadContext.pushContext(state);
        }
        return state;
    }

    /**
     * Makes control the thread's transaction; its context is fetched before it is set, so
     * those calls carry no context.
     */
    void setControl(Control control) throws Unavailable {
        ThreadState state = getThreadState();
        // If the Coordinator call fails, the exception leaves the thread's state unchanged,
        // because control is assigned last.
        state.context = control.get_coordinator().get_txcontext();
        state.control = control;
    }

    void clearControl() {
        ThreadState state = getThreadState();
        state.control = null;
        state.context = null;
    }

    PropagationContext getEmptyContext() {
        if (_emptyContext == null) {
            Any omgany = _orb.create_any();
            omgany.insert_boolean(false);
            // Builds the empty context: no coordinator or terminator, no parents, an otid with
            // formatID -1 and an empty tid, and false as the implementation data; formatID -1 is
            // what receivers test for.
            _emptyContext = new PropagationContext(0, new TransIdentity(null, null, new otid_t(-1, 0, new byte[0])),
                                                   new TransIdentity[0], omgany);
        }
        return _emptyContext;
    }

    /*
     * The ORB hooks.
     */

    public void sendingRequest(int callId, OutputStream stream) {
        ThreadState state = getThreadState();
        // Every outgoing request carries a context, the empty one when the thread has no
        // transaction, so the receiver can always read one.
        PropagationContextHelper.write(stream, state.control != null ? state.context : getEmptyContext());
    }

    public void receivedReply(int callId, InputStream stream, Exception ex) {
        PropagationContext context = PropagationContextHelper.read(stream);
        ThreadState state = getThreadState();
        // A reply names a transaction when its otid formatID is not -1.
        boolean named = context.current.otid.formatID != -1;
        // A reply naming a transaction to a thread that sent none is refused with
        // INVALID_TRANSACTION. So is a reply naming a transaction other than the thread's, for
        // example when the server switched transactions during the call; the completion is maybe
        // because the call already ran.
        if (state.control == null && named)
            throw new INVALID_TRANSACTION(ErrorMessages.getResString(ErrorMessages.ERR_INVALID_TRANS_REPLY_NULL), 5, CompletionStatus.COMPLETED_MAYBE);
        if (state.control != null && !sameOtid(state.context.current.otid, context.current.otid))
            throw new INVALID_TRANSACTION(ErrorMessages.getResString(ErrorMessages.ERR_INVALID_TRANS_REPLY_MISMATCH), 3, CompletionStatus.COMPLETED_MAYBE);
    }

    public void receivedRequest(int callId, InputStream stream) {
        PropagationContext context = PropagationContextHelper.read(stream);
        // A request without a transaction leaves the thread's state as it is.
        if (context.current.otid.formatID == -1)
            return;
        ThreadState state = getThreadState();
        // The request's context is wrapped directly instead of calling recreate, so each request
        // of the same transaction can give the thread a Control.
        state.control = new ImportedControl(context);
        state.context = context;
    }

    public void sendingReply(int callId, OutputStream stream) {
        ThreadState state = getThreadState();
        PropagationContext context = getEmptyContext();
        // The reply names the thread's transaction only by its otid, with no coordinator,
        // terminator or parents, and it reuses the empty context's implementation data.
        if (state.control != null)
            context = new PropagationContext(0, new TransIdentity(null, null, state.context.current.otid),
                                             new TransIdentity[0], context.implementation_specific_data);
        PropagationContextHelper.write(stream, context);
    }

    private static boolean sameOtid(otid_t a, otid_t b) {
        // Two otids match when formatID, bqual_length and the tid bytes are all equal;
        // Arrays.equals compares the byte contents, not the array references.
        return a.formatID == b.formatID && a.bqual_length == b.bqual_length && Arrays.equals(a.tid, b.tid);
    }
}
