package com.syrorio.jts.client;

import com.syrorio.jbroker.api.bootstrap.InitialReferencesService;
import com.syrorio.jbroker.api.transaction.ThreadContext;
import com.syrorio.jbroker.orb.ORB;

import java.util.Properties;

import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

/**
 * <code>TransactionService</code> implements
 * <code>com.syrorio.jbroker.api.transaction.TransactionService</code>.
 **/
public class TransactionService implements com.syrorio.jbroker.api.transaction.TransactionService {

	/**
	 * Read once at class load. Any value, including an empty one, turns debug output on.
	 */
	private static final boolean	_debug = System.getProperty("JTSDebug") != null;

	private ORB			_orb;
	private ThreadContext		_threadContext;
	private TransactionFactoryImpl	_txFactory;
	private TransactionCurrentImpl	_txCurrent;
	private UserTransactionImpl	_userTrans;
	private InitialReferencesService _irs;
	private Properties		_props;

    /**
     * Constructor.
     *
     * @param      props    properties of transaction services
     */
    public TransactionService(Properties props) {
		// Null is allowed here, because initialize then uses its own properties argument.
		_props = props;
		if (_debug) {
			// Prints every property and its value to standard output.
			System.out.println("TransService - props = " + _props);
		}
    }

	/**
	 * Creates the factory, current and user transaction and binds them in
	 * the initial references registry.
	 */
	public void initialize(org.omg.CORBA.ORB orb, ThreadContext threadContext, Properties props) {
		// fall back to the passed properties if none were given at construction
		if (_props == null) {
			_props = props;
		}
		// The ORB must be jBroker's own ORB, or this cast throws ClassCastException.
		_orb = (ORB)orb;
		_threadContext = threadContext;

		// The order is fixed: the current wraps the factory and the user transaction wraps the
		// current.
		_txFactory = new TransactionFactoryImpl(orb,
					threadContext, _props);
		_txCurrent = new TransactionCurrentImpl(_txFactory, threadContext);
		_userTrans = new UserTransactionImpl(_txCurrent);

    	// Binding happens only after all three objects exist.
    	_irs = _orb.getAdapterRegistry().getINSAdapter().getRegistry();
    	_irs.bind("TransactionFactory", _txFactory, true);
    	_irs.bind("TransactionCurrent", _txCurrent, true);
    	_irs.bind("UserTransaction", _userTrans, true);
	}

	/**
	 * Implements jbroker TransactionService.
	 */
	public void sendingRequest(int callId, OutputStream stream) {
		// The hooks go to the factory, not the current, and need initialize to have run first.
		_txFactory.sendingRequest(callId, stream);
	}

	/**
	 * Implements jbroker TransactionService.
	 */
	public void receivedReply(int callId, InputStream stream, Exception ex) {
		_txFactory.receivedReply(callId, stream, ex);
	}

	/**
	 * Implements jbroker TransactionService.
	 */
	public void receivedRequest(int callId, InputStream stream) {
		_txFactory.receivedRequest(callId, stream);
	}

	/**
	 * Implements jbroker TransactionService.
	 */
	public void sendingReply(int callId, OutputStream stream) {
		_txFactory.sendingReply(callId, stream);
	}
}
