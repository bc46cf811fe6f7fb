package com.syrorio.jts.api;

/**
 * Simple interface for the recovery completed event.
 */
public interface RecoveryListener {
	/**
	 * Called when a recovery started through TransactionService.recover has completed.
	 */
	void recoveryCompleted();
}
