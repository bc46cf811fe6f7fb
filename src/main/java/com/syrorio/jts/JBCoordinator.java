package com.syrorio.jts;

/**
 * IDL interface com::syrorio::jts::JBCoordinator : CosTransactions::Coordinator.
 */
public interface JBCoordinator extends JBCoordinatorOperations, org.omg.CosTransactions.Coordinator {
}
