/*
 * Lets any object that implements JBCoordinatorOperations be served as a JBCoordinator without
 * extending the skeleton. The skeleton's dispatch calls these methods, and each one hands the call
 * unchanged to the delegate given at construction, returning its result. The delegate is fixed for
 * the life of the tie.
 */
package com.syrorio.jts;

import org.omg.CosTransactions.Control;
import org.omg.CosTransactions.Coordinator;
import org.omg.CosTransactions.Inactive;
import org.omg.CosTransactions.NotSubtransaction;
import org.omg.CosTransactions.PropagationContext;
import org.omg.CosTransactions.RecoveryCoordinator;
import org.omg.CosTransactions.Resource;
import org.omg.CosTransactions.Status;
import org.omg.CosTransactions.SubtransactionAwareResource;
import org.omg.CosTransactions.SubtransactionsUnavailable;
import org.omg.CosTransactions.Synchronization;
import org.omg.CosTransactions.SynchronizationUnavailable;
import org.omg.CosTransactions.Unavailable;

/**
 * Tie skeleton of IDL interface com::syrorio::jts::JBCoordinator: every operation goes to the
 * delegate.
 */
public class JBCoordinatorPOATie extends JBCoordinatorPOA {
    /**
     * Set once in the constructor; every operation is forwarded to it, so all results and
     * exceptions come from it.
     */
    private final JBCoordinatorOperations _impl;

    public JBCoordinatorPOATie(JBCoordinatorOperations delegate) {
        _impl = delegate;
    }

    /**
     * This is the only operation beyond the CosTransactions Coordinator; the skeleton decodes its
     * Resource argument and encodes the RecoveryCoordinator or the Inactive exception that comes
     * back from here.
     */
    public RecoveryCoordinator register_1PH_resource(Resource r) throws Inactive {
        return _impl.register_1PH_resource(r);
    }

    /**
     * The status, relation and hash queries that follow forward as they are, and none of them
     * declares a user exception.
     */
    public Status get_status() {
        return _impl.get_status();
    }

    public Status get_parent_status() {
        return _impl.get_parent_status();
    }

    public Status get_top_level_status() {
        return _impl.get_top_level_status();
    }

    public boolean is_same_transaction(Coordinator tc) {
        return _impl.is_same_transaction(tc);
    }

    public boolean is_related_transaction(Coordinator tc) {
        return _impl.is_related_transaction(tc);
    }

    public boolean is_ancestor_transaction(Coordinator tc) {
        return _impl.is_ancestor_transaction(tc);
    }

    public boolean is_descendant_transaction(Coordinator tc) {
        return _impl.is_descendant_transaction(tc);
    }

    public boolean is_top_level_transaction() {
        return _impl.is_top_level_transaction();
    }

    public int hash_transaction() {
        return _impl.hash_transaction();
    }

    public int hash_top_level_tran() {
        return _impl.hash_top_level_tran();
    }

    /**
     * The registration and control operations from here on may throw the CosTransactions
     * exceptions they declare; the exceptions come from the delegate and pass through this tie
     * untouched.
     */
    public RecoveryCoordinator register_resource(Resource r) throws Inactive {
        return _impl.register_resource(r);
    }

    public void register_synchronization(Synchronization sync) throws Inactive, SynchronizationUnavailable {
        _impl.register_synchronization(sync);
    }

    public void register_subtran_aware(SubtransactionAwareResource r) throws Inactive, NotSubtransaction {
        _impl.register_subtran_aware(r);
    }

    public void rollback_only() throws Inactive {
        _impl.rollback_only();
    }

    public String get_transaction_name() {
        return _impl.get_transaction_name();
    }

    public Control create_subtransaction() throws SubtransactionsUnavailable, Inactive {
        return _impl.create_subtransaction();
    }

    /**
     * Gives the PropagationContext of the delegate's transaction; an Unavailable from the delegate
     * reaches the caller as it is.
     */
    public PropagationContext get_txcontext() throws Unavailable {
        return _impl.get_txcontext();
    }
}
