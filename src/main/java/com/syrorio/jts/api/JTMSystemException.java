package com.syrorio.jts.api;

import javax.transaction.SystemException;

/**
 * JTMSystemException is thrown to indicate that the transaction manager has
 * encountered 
 * an unexpected error condition. 
 * <p>
 */

public class JTMSystemException extends SystemException {

	/**
	 * Default constructor
	 */
	public JTMSystemException() {
		// Leaves the root exception null until setRootException is called.
		super();
	}

	/**
	 * Constructor with code
	 * 
	 * @param code Error code
	 */
	public JTMSystemException(int code) {
		// The code goes to the errorCode field inherited from SystemException.
		super(code);
	}

	/**
	 * Constructor with reason
	 * 
	 * @param reason Why an exception happened
	 */
	public JTMSystemException(String reason) {
		super(reason);
	}

	/**
	 * Sets the exception that caused this one.
	 * 
	 * @param exception root cause
	 */
	public void setRootException(Throwable exception) {
		_rootException = exception;
	}
	
	/**
	 * Public and separate from the standard Throwable cause, which this class never sets.
	 */
	public Throwable _rootException = null;
}
