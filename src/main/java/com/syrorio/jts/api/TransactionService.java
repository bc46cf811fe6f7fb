/*
 * Sets up the transaction service on a jbroker ORB and serves it to the broker afterwards.
 * initialize must run first: it builds the transaction manager, takes the factory from it, wraps
 * the manager in a user transaction, binds these objects under fixed names in the ORB's initial
 * references registry, and finally creates and binds the transaction current. The four
 * request/reply hooks forward to that current, and the recovery calls forward to the manager.
 * Before initialize, those fields are null.
 */
package com.syrorio.jts.api;

import com.syrorio.jbroker.api.bootstrap.InitialReferencesService;
import com.syrorio.jbroker.api.transaction.ThreadContext;
import com.syrorio.jbroker.orb.LocalityConstrainedObject;
import com.syrorio.jbroker.orb.ORB;
import com.syrorio.jbroker.util.Licenses;
import com.syrorio.jts.Version;
import com.syrorio.jts.core.JtsDebug;
import com.syrorio.jts.core.TransactionCurrentImpl;
import com.syrorio.jts.core.TransactionManagerImpl;
import com.syrorio.jts.core.UserTransactionImpl;
import com.syrorio.jts.util.LogException;

import java.util.Enumeration;
import java.util.Properties;

import javax.transaction.TransactionManager;
import javax.transaction.UserTransaction;

import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CosTransactions.Current;
import org.omg.CosTransactions.TransactionFactory;

/** 
 * <code>com.syrorio.jts.api.TransactionService</code> is an
 * implementation of <code>com.syrorio.jbroker.api.transaction.TransactionService
 * </code>.
 */
public class TransactionService extends LocalityConstrainedObject implements 
		com.syrorio.jbroker.api.transaction.TransactionService {

	/**
	 * Each flag is read once at class load by asking JtsDebug for one letter; any of the three
	 * makes a failed initialize print its stack trace.
	 */
	public static boolean	_debug = JtsDebug.haveDebug('J');
	public static boolean	_dbgex = JtsDebug.haveDebug('j');
	public static boolean	_dump = JtsDebug.haveDebug('S');

	/** Properties: **/
	public final static String	PROPERTY_TRANSACTION_SERVICE_ID = 
		"transaction.service.id";
	public final static String	PROPERTY_TRANSACTION_TIMEOUT = 
		"transaction.service.transaction.timeout";
	public final static String	PROPERTY_LOG_DIRECTORY = 
		"transaction.service.log.directory";
	public final static String	PROPERTY_LOG_TYPE = 
		"transaction.service.log.type";
	public final static String	PROPERTY_LOG_FILEMAXSIZE = 
		"transaction.service.log.file.maxsize";
	public final static String	PROPERTY_LOG_FILEPREALLOC = 
		"transaction.service.log.file.prealloc";
	public final static String	PROPERTY_LOG_FLUSH_DONE = 
		"transaction.service.log.flush.done";
	public final static String	PROPERTY_RECOVERY_WORKER_THREADS =
			"transaction.service.recovery.worker.threads";
	public final static String	PROPERTY_RECOVERY_RESOURCE_RETRY_MINS = 
		"transaction.service.recovery.resource.retry.mins";

	public final static String	PROPERTY_DEBUG_MODES =
			"transaction.service.debug.modes";

	/**
	 * Holds every property-name constant above except PROPERTY_TRANSACTION_SERVICE_ID.
	 */
	public final static String[]	ALL_PROPS = {
		PROPERTY_TRANSACTION_TIMEOUT,
		PROPERTY_LOG_DIRECTORY,
		PROPERTY_LOG_TYPE,
		PROPERTY_LOG_FILEMAXSIZE,
		PROPERTY_LOG_FILEPREALLOC,
		PROPERTY_LOG_FLUSH_DONE,
		PROPERTY_RECOVERY_WORKER_THREADS,
		PROPERTY_RECOVERY_RESOURCE_RETRY_MINS,
		PROPERTY_DEBUG_MODES
	};
	/**
	 * A five-name subset of ALL_PROPS that leaves out the log type, both recovery settings and the
	 * debug modes.
	 */
	public final static String[]	PERSISTENT_PROPS = {
		PROPERTY_TRANSACTION_TIMEOUT,
		PROPERTY_LOG_DIRECTORY,
		PROPERTY_LOG_FILEMAXSIZE,
		PROPERTY_LOG_FILEPREALLOC,
		PROPERTY_LOG_FLUSH_DONE
	};
	private ORB			_orb;
	private ThreadContext		_threadContext;
	private Properties		_props;
	private InitialReferencesService _irs;
	private TransactionCurrentImpl	_txCurrent;
	private TransactionManagerImpl	_txManager;
	private UserTransactionImpl	_userTransaction;
	private TransactionFactory 	_txFactory;

	/**
	 * Initializes the transaction service and binds its objects in the
	 * initial references registry.
	 */
	public void initialize(
			org.omg.CORBA.ORB orb,
			ThreadContext threadContext, 
			Properties	props) {
		if (_debug) {
			dp("initialize()");
		}
		_props = props;
		{
       			String[] features = { "extend-mp" };
        		new Licenses();
			Licenses.checkLicense(features, null, Version.getVersion());
		}
		// The cast requires the jbroker ORB, because getAdapterRegistry is reached through it; any
		// other ORB implementation fails here with a ClassCastException.
		_orb = (ORB)orb;
		_threadContext = threadContext;
    		_irs = _orb.getAdapterRegistry().getINSAdapter().getRegistry();
		// Runtime exceptions are rethrown unchanged. A checked exception is rethrown as a
		// RuntimeException carrying only its toString text, with no cause attached, so its stack
		// trace survives only if a debug flag printed it.
		try {
			_txManager = new TransactionManagerImpl(_orb, _props,
				_threadContext);

			_txFactory = _txManager.getTransactionFactory();
			_userTransaction = new UserTransactionImpl(_orb,
				_txManager);
		} catch (Exception ex) {
			if (_debug || _dbgex || _dump) {
				ex.printStackTrace();
			}
			if (ex instanceof  RuntimeException) {
				throw (RuntimeException)ex;
			} else {
				throw new RuntimeException(ex.toString());
			}
		}
		// Binding happens only after the manager, factory and user transaction were all built, so
		// a failure above leaves nothing bound.
		_irs.bind("TransactionService", this, true);
    		_irs.bind("TransactionFactory", _txFactory, false);
    		_irs.bind("UserTransaction", _userTransaction, true);

		// The current is built after the three bindings above. If its constructor throws, those
		// names stay bound while _txCurrent remains null.
		try {
			_txCurrent = new TransactionCurrentImpl(_orb, _txManager);
		} catch (Exception ex) {
			if (_debug || _dbgex || _dump) {
				ex.printStackTrace();
			}
			throw new RuntimeException(ex.toString());
		}
    		// The current is bound last, under its own name, alongside the earlier three.
    		_irs.bind("TransactionCurrent", _txCurrent, true);
		if (_debug) {
			dp("initialized Ok");
		}	
	}

	/** 
	 * Implements jbroker TransactionService.
	 */
	public void sendingRequest(int callId, OutputStream stream) {
		// Relies on initialize having set _txCurrent; called earlier, this throws a
		// NullPointerException, as do the other three hooks.
		_txCurrent.handle_sendingRequest(callId, stream);
	}

	/** 
	 * Implements jbroker TransactionService.
	 */
	public void receivedReply(int callId, InputStream stream, Exception ex) {
		_txCurrent.handle_receivedReply(callId, stream, ex);
	}

	/** 
	 * Implements jbroker TransactionService.
	 */
	public void receivedRequest(int callId, InputStream stream) {
		_txCurrent.handle_receivedRequest(callId, stream);
	}

	/** 
	 * Implements jbroker TransactionService.
	 */
	public void sendingReply(int callId, OutputStream stream) {
		_txCurrent.handle_sendingReply(callId, stream);
	}

	/**
	 * Return the transaction manager.
	 */
	public TransactionManager getTransactionManager() {
		// Returns null until initialize has run, like the other getters here.
		return _txManager;
	}

	/**
	 * Return the user transaction.
	 */
	public UserTransaction getUserTransaction() {
		return _userTransaction;
	}

	/**
	 * Return the factory.
	 */
	public TransactionFactory getTransactionFactory() {
		return _txFactory;
	}

	/**
	 * Return the current.
	 */
	public Current getTransactionCurrent() {
		return _txCurrent;
	}

	/**
	 * Forces the transaction service to recover.  The mapper argument is 
	 * so JTS can provide the proper XAResource on request.
	 */
	public void recover(
		XAResourceHandleMapper	mapper,
		boolean			autoRetry,
		RecoveryListener	listener) throws LogException {
		// Passes the mapper, the auto-retry choice and the listener straight to the manager; a
		// LogException from it reaches the caller unchanged.
		_txManager.recover(mapper, autoRetry, listener);
	}

	/**
	 * Returns an Enumeration of RecoveryTransaction that need manual recovery.
	 */
	public Enumeration getRecoveryTransactions() {
		// The enumeration comes straight from the manager.
		return _txManager.getRecoveryTransactions();
	}

	/**
	 * Writes debug traces to standard output with a fixed prefix; only called when _debug is set.
	 */
	private static void dp(String msg)
	{
        	System.out.println("JTS_TransSrvce - " + msg);
	}
}
