package com.syrorio.jts.api.admin;

import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

/**
 * <code>RecoveryTransaction</code> represents a transaction that is in
 * a prepared state and needs to be recovered.
 *
 */
public interface RecoveryTransaction {

	/** State is prepared **/
	public static final int	STATE_PREPARED = 1;
	/** State is rollback only **/
	public static final int	STATE_ROLLBACK_ONLY = 2;
	/** State is prepared remote **/
	public static final int	STATE_PREPARED_REMOTE = 3;


	/**
	 * Returns the state of the transaction.
	 *
	 * @return transaction state. Possible values are STATE_PREPARED,
	 * STATE_ROLLBACK_ONLY and STATE_PREPARED_REMOTE.
	 */
	int getState();

	/**
	 * Returns the xid of the transaction.  
	 * 
	 * @return xid of the transaction.
	 */
	Xid getXid();

	/**
	 * Returns the XAResources associated with the transaction
	 * that are in the prepared state.
	 */
	XAResource[] getXAResources();
	
	/**
	 * Declares no checked exceptions. getRecoverException returns a Throwable for callers to
	 * inspect.
	 */
	boolean recover();
	
	Throwable getRecoverException();
	
	void remove();
	
	/**
	 * Release this transaction.
	 */
	void release();
}
