/*
 * Implements the OTS Current for a process whose transactions are created by a remote service.
 * begin asks the factory for a Control and makes it the thread's transaction. commit and rollback
 * end that transaction through the Control's Terminator, and suspend and resume move the Control
 * out of the thread's state and back in. All per-thread data (Control, context and timeout) lives
 * in the factory's ThreadState, so this object has no state of its own and sees the same thread
 * state as the factory's ORB hooks.
 */
package com.syrorio.jts.client;

import com.syrorio.jbroker.api.transaction.ThreadContext;
import com.syrorio.jbroker.orb.LocalityConstrainedObject;

import org.omg.CosTransactions.Control;
import org.omg.CosTransactions.HeuristicHazard;
import org.omg.CosTransactions.HeuristicMixed;
import org.omg.CosTransactions.Inactive;
import org.omg.CosTransactions.InvalidControl;
import org.omg.CosTransactions.NoTransaction;
import org.omg.CosTransactions.Status;
import org.omg.CosTransactions.SubtransactionsUnavailable;
import org.omg.CosTransactions.Unavailable;

/**
 * OTS Current of an ORB without a transaction manager: the thread's transaction is a Control of
 * the remote transaction service, kept by the factory.
 */
public class TransactionCurrentImpl extends LocalityConstrainedObject implements org.omg.CosTransactions.Current {
    private final TransactionFactoryImpl _factory;

    /** The thread context is the factory's, which keeps the thread's transaction. */
    public TransactionCurrentImpl(TransactionFactoryImpl factory, ThreadContext threadContext) {
        _factory = factory;
    }

    public void begin() throws SubtransactionsUnavailable {
        TransactionFactoryImpl.ThreadState state = _factory.getThreadState();
        // Nested transactions are not offered: a thread that already has a Control cannot begin
        // another one.
        if (state.control != null)
            throw new SubtransactionsUnavailable();
        // The thread's timeout, either from set_timeout or the service default, is passed to the
        // remote create.
        Control control = _factory.create(state.timeout);
        try {
            _factory.setControl(control);
        } catch (Exception e) {
            // A null control (the service is not recovered yet) ends here too.
            throw new SubtransactionsUnavailable();
        }
    }

    public void commit(boolean report_heuristics) throws NoTransaction, HeuristicMixed, HeuristicHazard {
        Control control = current();
        try {
            control.get_terminator().commit(report_heuristics);
        } catch (Unavailable e) {
            // An Unavailable, meaning the Control gives no Terminator, is reported to the caller
            // as NoTransaction.
            throw new NoTransaction();
        } finally {
            // This runs in finally, so after commit, even a failed one, the thread has no
            // transaction.
            _factory.clearControl();
        }
    }

    public void rollback() throws NoTransaction {
        Control control = current();
        try {
            control.get_terminator().rollback();
        } catch (Unavailable e) {
            throw new NoTransaction();
        } finally {
            _factory.clearControl();
        }
    }

    public void rollback_only() throws NoTransaction {
        current();
        try {
            // This goes to the Coordinator of the context stored by setControl or receivedRequest,
            // not through the Control.
            _factory.getThreadState().context.current.coord.rollback_only();
        } catch (Inactive e) {
            throw new NoTransaction();
        }
    }

    public Status get_status() {
        TransactionFactoryImpl.ThreadState state = _factory.getThreadState();
        // With no Control the answer is StatusNoTransaction, and no remote call is made.
        return state.control == null ? Status.StatusNoTransaction : state.context.current.coord.get_status();
    }

    public String get_transaction_name() {
        TransactionFactoryImpl.ThreadState state = _factory.getThreadState();
        return state.control == null ? null : state.context.current.coord.get_transaction_name();
    }

    public void set_timeout(int seconds) {
        _factory.getThreadState().timeout = seconds;
    }

    public int get_timeout() {
        return _factory.getThreadState().timeout;
    }

    public Control get_control() {
        return _factory.getThreadState().control;
    }

    /**
     * With no transaction this returns null and leaves the thread as it was.
     */
    public Control suspend() {
        Control control = get_control();
        _factory.clearControl();
        return control;
    }

    public void resume(Control control) throws InvalidControl {
        // Resuming null, or resuming on a thread that already has a transaction, is refused.
        if (control == null || get_control() != null)
            throw new InvalidControl();
        try {
            _factory.setControl(control);
        } catch (Exception e) {
            // setControl fetches the context from the Control's Coordinator; any failure there
            // makes the Control invalid, and the thread stays without a transaction.
            throw new InvalidControl();
        }
    }

    private Control current() throws NoTransaction {
        Control control = get_control();
        if (control == null)
            throw new NoTransaction();
        return control;
    }
}
