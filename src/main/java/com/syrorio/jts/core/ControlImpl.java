package com.syrorio.jts.core;

import org.omg.CosTransactions.ControlOperations;
import org.omg.CosTransactions.ControlPOA;
import org.omg.CosTransactions.Coordinator;
import org.omg.CosTransactions.Terminator;
import org.omg.CosTransactions.Unavailable;

/**
 * Implementation of Control interface. Gives access to the terminator
 * and coordinator of a transaction.
 *
 */
public class ControlImpl extends ControlPOA implements ControlOperations {
	/**
	 * Terminator or coordinator may be null when it is not available in this process. The matching
	 * getter then throws Unavailable.
	 */
	ControlImpl(TransactionImpl tx, Terminator terminator,
	    Coordinator coordinator) {
		_terminator = terminator;
		_coordinator = coordinator;
		_transaction = tx;
	}

	TransactionImpl getTransaction() {
		return _transaction;
	}

	/**
	 * Lets the transaction be replaced after construction. The terminator and coordinator stay as
	 * given.
	 */
	void setTransaction(TransactionImpl tx) {
		_transaction = tx;
	}

	/**
	 * Returns the terminator.
	 *
	 * @return Terminator reference
	 * @exception Unavailable not available in this process.
	 */
	public Terminator get_terminator() throws Unavailable {
		// Throws rather than returning null.
		if (_terminator != null) return _terminator;
		else throw new Unavailable();
	}

	/**
	 * Returns the coordinator.
	 *
	 * @return Coordinator reference
	 * @exception Unavailable not available in this process.
	 */
	public Coordinator get_coordinator() throws Unavailable {
		if (_coordinator != null) return _coordinator;
		else throw new Unavailable();
	}

	/**
	 * Uses the coordinator's text. A control without a coordinator shows "NULL-CONTROL".
	 */
	public String toString() {
		if (_coordinator != null) {
			return _coordinator.toString();
		}
		return "NULL-CONTROL";
	}

	/**
	 * Package-visible, so other core classes can read and change these directly.
	 */
	Terminator _terminator;
	Coordinator _coordinator;
	TransactionImpl _transaction;
}
