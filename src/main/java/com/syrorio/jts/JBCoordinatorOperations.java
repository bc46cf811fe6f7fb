package com.syrorio.jts;

/**
 * Operations of IDL interface com::syrorio::jts::JBCoordinator, a CosTransactions Coordinator
 * that also takes a one-phase resource.
 */
public interface JBCoordinatorOperations extends org.omg.CosTransactions.CoordinatorOperations {
    org.omg.CosTransactions.RecoveryCoordinator register_1PH_resource(org.omg.CosTransactions.Resource r)
        throws org.omg.CosTransactions.Inactive;
}
