/*
 * Implements a JTA TransactionManager that is also the CORBA servant for a TransactionFactory and
 * a RecoveryCoordinator, binding transactions to threads and keeping them in a write-ahead log.
 * Per-thread state lives in a TransContext held by the ThreadContext; begin, commit, rollback,
 * suspend and resume read or replace the transaction stored there. New transactions are refused
 * until recover() has run once. A cold start deletes this instance's logs, while a warm start
 * reads them into a RecoveryManager; both then open a fresh log. All log writes go through
 * logInsert, which moves to a new file when the current one is full and hands the old file to the
 * LogMonitor thread. XAResources get compact 8-byte ids whose mappings are logged and copied into
 * every new log file.
 */
package com.syrorio.jts.core;

import com.syrorio.jbroker.api.admin.ManageableBase;
import com.syrorio.jbroker.api.transaction.ThreadContext;
import com.syrorio.jbroker.orb.LocalityConstrainedObject;
import com.syrorio.jbroker.orb.ORB;
import com.syrorio.jts.api.JTMSystemException;
import com.syrorio.jts.api.RecoveryListener;
import com.syrorio.jts.api.TransactionService;
import com.syrorio.jts.api.XAResourceHandleMapper;
import com.syrorio.jts.test.FailureController;
import com.syrorio.jts.test.FailureRegistry;
import com.syrorio.jts.util.ErrorMessages;
import com.syrorio.jts.util.Formatter;
import com.syrorio.jts.util.Log;
import com.syrorio.jts.util.LogException;
import com.syrorio.jts.util.LogRecord;
import com.syrorio.jts.util.TimerManager;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.InetAddress;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.InvalidTransactionException;
import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;

import org.omg.CORBA.Any;
import org.omg.CORBA.ORBPackage.InvalidName;
import org.omg.CORBA.Policy;
import org.omg.CORBA.PolicyError;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CosTransactions.Control;
import org.omg.CosTransactions.NotPrepared;
import org.omg.CosTransactions.PropagationContext;
import org.omg.CosTransactions.RecoveryCoordinator;
import org.omg.CosTransactions.RecoveryCoordinatorOperations;
import org.omg.CosTransactions.RecoveryCoordinatorPOATie;
import org.omg.CosTransactions.Resource;
import org.omg.CosTransactions.Status;
import org.omg.CosTransactions.TransactionFactory;
import org.omg.CosTransactions.TransactionFactoryOperations;
import org.omg.CosTransactions.TransactionFactoryPOATie;
import org.omg.PortableServer.IdAssignmentPolicyValue;
import org.omg.PortableServer.LifespanPolicyValue;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.POAManagerPackage.AdapterInactive;
import org.omg.PortableServer.POAPackage.AdapterAlreadyExists;
import org.omg.PortableServer.POAPackage.InvalidPolicy;
import org.omg.PortableServer.POAPackage.ObjectAlreadyActive;
import org.omg.PortableServer.POAPackage.ServantAlreadyActive;
import org.omg.PortableServer.POAPackage.ServantNotActive;
import org.omg.PortableServer.POAPackage.WrongPolicy;
import org.omg.PortableServer.Servant;

/**
* Main Implementation of Transaction Manager
*/

public class TransactionManagerImpl extends LocalityConstrainedObject
    implements TransactionFactoryOperations, TransactionManager, FailureRegistry, FilenameFilter, XAResourceHandleMapper, RecoveryCoordinatorOperations{

    /**
     * Read once when the class loads; _debug gates the dp console messages and _trace gates the
     * stack dumps in the begin, commit, rollback, resume, suspend and setRollbackOnly paths.
     */
    public static boolean _debug = JtsDebug.haveDebug('T');
    public static boolean _trace = JtsDebug.haveDebug('t');


    /**
     * Used to create Any values and policies, to stringify references, and to turn logged CORBA
     * resource strings back into objects.
     */
    private final com.syrorio.jbroker.orb.ORB _orb;
    /**
     * Holds the per-thread TransContext; getTransContext pushes one lazily the first time a thread
     * needs it.
     */
    private final ThreadContext      _threadContext;
    /**
     * Both POAs stay null until the first activation; getRootPOA and getPOA create them on demand.
     */
    private       org.omg.PortableServer.POA _rootPOA;
    private       org.omg.PortableServer.POA _jtsPOA;

    // Global data fields
    private       byte[]             _tmInstanceID;
    private final String             _logDirectory;
    /**
     * Prefix shared by every log file of this instance; accept() filters directory listings by it,
     * so logs of other instances in the same directory are neither recovered nor deleted.
     */
    private       String             _logNameBase;
    /**
     * In kilobytes; it is multiplied by 1024 when a Log is opened, so 512 means a 524288-byte
     * limit.
     */
    private       int                _logMaxSize;
    /**
     * Default force flag for done records written by logXidDone(gtid); propChanged_FlushDone can
     * change it at runtime.
     */
    private       boolean            _logFlushDone;
    /**
     * True while a record has been inserted without force and not yet flushed; read and written
     * only inside synchronized methods.
     */
    private       boolean            _logFlush;
    /**
     * Null until recover() opens the first log, so logInsert depends on recover() having run.
     */
    private       Log                _logCurrent;
    private       LogMonitor         _logMonitor;
    /**
     * Incremented for each new log file and written into its header; after a warm start it resumes
     * above the highest stamp found, so logs stamped 3 and 7 lead to a new log stamped 8.
     */
    private       long               _logTimeStamp;
    /**
     * Written into every log header; recoveryPrep skips logs whose version is higher.
     */
    private final int                _logVersion = 1;

    /**
     * Activated lazily by getTransactionFactory; stays null if activation failed, so the next call
     * tries again.
     */
    private       TransactionFactory _remoteTransFactory;

    /**
     * Shared with transactions through getTimeOutTimer for their timeouts.
     */
    private final TimerManager       _timeOutTimer;

    /**
     * Timeout in seconds given to each new TransContext and used when setTransactionTimeout
     * receives 0.
     */
    private       int                _defaultTimeOut;
    /**
     * Maps each GlobalTransactionID to its TransactionImpl; Hashtable methods are synchronized one
     * at a time, so compound check-then-put steps need the outer lock.
     */
    private final Hashtable          _transXIDMap;

    /**
     * Maps ResourceHandle to its Integer index; its contents are copied into the header of every
     * new log file.
     */
    private final Hashtable          _resourceMap;
    /**
     * Maps a stringified CORBA Resource reference to the TransStatus of its transaction, holding
     * one reference on each status.
     */
    private final Hashtable          _resourceTransMap;

    /**
     * Next resource index to hand out; changed only under this object's lock in getXAResourceId.
     */
    private       int                _resourceCnt;
    /**
     * Supplied by recover(); while it is null, getXAResourceId returns null.
     */
    private       XAResourceHandleMapper   _resourceMapper;

    /**
     * Gates begin() and create(); set only at the end of a successful recover().
     */
    private       boolean            _recovered;
    private       RecoveryManager    _recoveryManager;
    /**
     * Activated lazily under an object id derived from the instance id.
     */
    private       RecoveryCoordinator _recoveryCoord;
    /**
     * Set once the recovery manager reports completion through notifyRecoveryEventCompleted.
     */
    private       boolean            _recoveryComplete;
    private       RecoveryListener   _recoveryListener;

         /**
          * Package-visible and set through registerFailureController; null until then.
          */
         FailureController  _failure;
    private       TransactionManagerAdmin _admin;


/**
*
* Constructor
*
* @param orb               An jBroker ORB
* @param props             Configuration properties
* @param threadContext     An impl of jBroker ThreadContext
*/

    public TransactionManagerImpl(ORB orb, Properties props, ThreadContext threadContext){
        // The final fields must all be assigned below, so every failure path before them ends by
        // throwing.
        super();
        if (_debug) dp("Creating TM");
        _orb = orb;
        _threadContext = threadContext;

        _rootPOA = null;
        _jtsPOA = null;

        // A system property takes precedence over the supplied properties.
        String serviceId = System.getProperty(TransactionService.PROPERTY_TRANSACTION_SERVICE_ID);
        if (serviceId==null)
            serviceId = props.getProperty(TransactionService.PROPERTY_TRANSACTION_SERVICE_ID);

        // Without a service id there is no stable instance id or log name, so construction stops
        // with a RuntimeException.
        if (serviceId==null){
            if (_debug) dp("Initialization Error ServiceId == null");
            throw new RuntimeException(ErrorMessages.getResString(ErrorMessages.ERR_INIT_NO_SERVICEID));
        }

        // Computed before anything else because the log file names and the recovery coordinator id
        // are both derived from it.
        _tmInstanceID   = makeInstanceId(serviceId);

        // The admin object is created before the log settings because all of them are read from
        // it.
        _admin          = new TransactionManagerAdmin(this, orb, props, serviceId);

        _logDirectory   = ensureLogDirectory(_admin.getLogDirectory());
        _logNameBase    = logFileGenNameBase(_tmInstanceID);
        _logFlushDone   = _admin.getLogFlushDone();
        _logMaxSize     = _admin.getLogFileMaxSize();
        _logFlush       = false;
        _logCurrent     = null;
        // LogMonitor receives this manager and runs on its own thread, started at the end of
        // construction.
        _logMonitor     = new LogMonitor(this);
        _logTimeStamp = 0;
        // One timer thread per manager, shared by all of its transactions.
        _timeOutTimer   = new TimerManager ("JTS_TimeOutManager");
        _defaultTimeOut = _admin.getTransactionTimeout();

        _transXIDMap    = new Hashtable();
        _resourceMap    = new Hashtable();
        _resourceTransMap   = new Hashtable();
        _resourceCnt    = 0;
        _resourceMapper = null;

        _recovered      = false;
        _recoveryManager    = null;

        _failure = null;
        _recoveryListener = null;


       // The CORBA objects are activated eagerly, but a failure only prints a warning; their
       // fields stay null and the getters retry activation on the next call.
       try{
           getRecoveryCoordinator();
       } catch (SystemException se){
           reportWarning("Unable to create RecoveryCoordinator",se);
       }
       try{
           getTransactionFactory();
       } catch (SystemException se){
           reportWarning("Unable to create Remote TransactionFactory");
           se.printStackTrace();
       }
       {
          // A daemon thread, so the log monitor does not keep the JVM alive.
          java.lang.Thread thread = new java.lang.Thread(_logMonitor, "JTS_LogMonitor");
          thread.setDaemon(true);
          thread.start();
       }
       if (_debug) dp("_Version           = " + _admin.getVersion());
       if (_debug) dp("_service.id        = " + serviceId);
       if (_debug) dp("_logNameBase       = " + _logNameBase);
       if (_debug) dp("_defaultTimeOut    = " + _defaultTimeOut);
       if (_debug) dp("_logDirectory      = " + _logDirectory);
       if (_debug) dp("_logType           = " + _admin.getLogType());
       if (_debug) dp("_logMaxSize        = " + _logMaxSize);
       if (_debug) dp("_logPreAlloc       = " + _admin.getLogFilePreAlloc());
       if (_debug) dp("_logFlushDONE      = " + _admin.getLogFlushDone());
       if (_debug) dp("_recoveryMaxWorker = " + _admin.getRecoveryWorkerThreads());
       if (_debug) dp("_recoveryResRetry  = " + _admin.getRecoveryResourceRetryMinutes());
    }

    public ManageableBase getManageable () { return _admin;}



/**
* Statistics helpers for TransactionManagerAdmin
*/
    synchronized void notifyForeignTransactionCompleted(){
       // Counters live in the admin object and are incremented under this manager's lock, which
       // also guards the other statistics updates.
       _admin._statForeignTransactionsCompleted++;
    }

    synchronized void notifyTransactionTimedout(TransactionImpl trans){
       // Only native transactions count towards the timeout statistic; foreign ones are ignored.
       if (!trans.isForeign())
           _admin._statTransactionsTimedout++;
    }

    synchronized void notifyTransactionCompleted(TransactionImpl trans, boolean committed){
       // Foreign transactions are excluded; each native one increments the completed counter and
       // exactly one of the commit or rollback counters.
       if (!trans.isForeign()){
           _admin._statTransactionsCompleted++;
           if (committed)
               _admin._statTransactionsCommit++;
           else
               _admin._statTransactionsRollback++;
       }
    }


/**
* Utilities to get and generate transaction manager instance-id
*/

    public byte[] getInstanceID(){return _tmInstanceID;}

    /**
     * Returns the local host name, or a fixed fallback string when the lookup throws.
     */
    private String genInstanceId(){
        try{
            return InetAddress.getLocalHost().getHostName();
        }catch(Exception e){
            return "NO-SERVICE-ID";
        }
    }

    /**
     * Hashes the platform-default bytes of the service id with MD5 into 16 bytes, or uses the raw
     * bytes if MD5 is unavailable; the same service id therefore gives the same id on every start,
     * keeping log names and the recovery coordinator id stable across restarts.
     */
    private byte[] makeInstanceId(String source){
        try{
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(source.getBytes());
            return md.digest();
        }catch(NoSuchAlgorithmException ne){
            return source.getBytes();
        }
    }



/**
* Methods defined in TransactionFactoryOperations
*/
    //NOTE: For TransactionFactoryOperations
    public Control create(int timeout){
        // Remote clients get null, not an exception, until recovery has completed.
        if (!_recovered){
            if (_debug) dp("create() - NOT RECOVERED");
            return null;
        }
        Control ctrl = null;
        try{
            // The CORBA timeout is in seconds and is converted to milliseconds, so 30 becomes
            // 30000.
            TransactionImpl trans = createTransaction(timeout*1000);
            ctrl = trans.getLocalControl();
            if (_debug) dp("create() - " + trans.get_dbgname());
        }catch (SystemException se){
            if (_debug) dp("create() - Exception: " + se);
        }
        return ctrl;
    }

    //NOTE: For TransactionFactoryOperations
    public Control recreate(PropagationContext ctx){
        // Wraps the propagated terminator and coordinator in a ControlImpl with no local
        // transaction and activates it under the stringified otid; the result is null when there
        // is no coordinator or activation fails, for example when that otid is already active.
        if (_debug) dp("recreate()");
        if (ctx.current.coord != null){
            try{
                Control control = makeControl(new ControlImpl(null, ctx.current.term, ctx.current.coord),
                      GlobalTransactionID.toString(ctx.current.otid));
                if (_debug) dp("recreate() - ok");
                return control;
            }catch (Throwable t){
                if (_debug) dp("recreate() - Exception: " + t);
            }
        }
        return null;
    }

    private Control makeControl(ControlImpl ctrl, String strOid) throws SystemException{
        return (Control)activate(ctrl, strOid);
    }

    // NOTE: returns null on failure
    Control adoptPropagated(PropagationContext ctx) throws NotSupportedException{

        // Imports a propagated transaction onto the current thread; without a coordinator in the
        // context nothing is imported.
        if (ctx.current.coord != null){
            try{
                TransContext context = getTransContext();
                GlobalTransactionID gtid = null;
                String  desc = null;

                // A thread that already has a local or an imported transaction cannot take another
                // one; the NotSupportedException thrown here is caught by the Throwable handler
                // below, so the caller receives null.
                if (context.getImportedTID() != null ||
                    context.getTransaction() != null) {
                    if (_debug) dp("adoptPropagated() - Local != NULL (NESTED)");
                    throw new NotSupportedException(ErrorMessages.getResString(ErrorMessages.ERR_NESTED_TRANS_NOT_SUPPORTED));
                }

                TransactionImpl trans = null;
                // The global id built from the propagated otid is the key into _transXIDMap.
                gtid = GlobalTransactionID.fromOTID(ctx.current.otid);
                // Reuses the transaction already mapped to this global id, so repeated imports of
                // one transaction share one object, also when they arrive together.
                synchronized (this){
                    trans = getTransactionXid(gtid);
                    if (trans == null){
                        if (_debug) desc = "Create";
                        trans = new ForeignTransaction (this, ctx, gtid, ctx.timeout * 1000);
                        _admin._statForeignTransactions++;
                        setTransactionXid(trans, gtid);
                    }
                    else{
                        if (_debug) desc = "Exist";
                    }
                }

                // Both branches record the id as imported; local and looped-back ids differ only
                // in the debug text.
                Control ctrl = trans.getLocalControl();
                setTransaction(trans);
                if (!gtid.isLocal(this)){
                    if (_debug) desc += "-Import";
                    context.setImportedTID(gtid);
                }
                else{
                    if (_debug) desc += "-LoopBack";
                    context.setImportedTID(gtid);
                }
                if (_debug) dp("adoptPropagated(" + desc + ") - " + trans.get_dbgname());
                return ctrl;
            }catch (Throwable t){
                if (_debug) dp("adoptPropagated() - " + t);
            }
        }
        if (_debug) dp("adoptPropagated() - null");
        return null;
    }


/**
* Methods defined in TransactionManager
*/
    public void begin()
                   throws NotSupportedException,
                          SystemException
    {
        // No transaction may start before recover() has read the logs.
        if (!_recovered){
            if (_debug) dp("begin() - NOT RECOVERED");
                throw TransactionImpl.genSystemException(ErrorMessages.ERR_RECOVERY_NOT_COMPLETED);
        }
        // getTransaction also detaches a transaction that has already completed, so a finished
        // transaction does not count as nesting.
        Transaction trans = getTransaction();
        if (trans != null){
            if (_debug) dp("begin() - NESTED TRANSACTION");
            throw new NotSupportedException(ErrorMessages.getResString(ErrorMessages.ERR_NESTED_TRANS_NOT_SUPPORTED, null));
        }
        try{
            // The timeout comes from this thread's context in milliseconds; any failure, including
            // a RuntimeException, is wrapped as ERR_CREATE_TRANSACTION.
            trans = createTransaction(getTransContext().getTimeoutMillis());
            setTransaction(trans);
        }catch (Throwable t){
            if (_debug) dp("begin() - CREATE ERROR " + t);
            throw genSystemException(ErrorMessages.ERR_CREATE_TRANSACTION, t);
        }
        if (_debug) dp("begin() - " + ((TransactionImpl)trans).get_dbgname());
        if (_trace) java.lang.Thread.dumpStack();
    }


    public void commit()
                    throws RollbackException,
                           HeuristicMixedException,
                           HeuristicRollbackException,
                           SecurityException,
                           IllegalStateException,
                           SystemException
    {
        // Without a current transaction, commit throws IllegalStateException.
        Transaction trans = getTransaction();
        if (trans == null){
            if (_debug) dp("commit() - NO TRANSACTION");
            throw new IllegalStateException (ErrorMessages.getResString(ErrorMessages.ERR_NO_TRANSACTION,null));
        }
        try{
            trans.commit();
        }finally{
            // The thread keeps its transaction only when the status after commit is
            // STATUS_MARKED_ROLLBACK. Every other status, including one reached by an exception,
            // clears it.
            if (trans.getStatus() != javax.transaction.Status.STATUS_MARKED_ROLLBACK)
                clearTransaction();
        }
        if (_debug) dp("commit() - " + ((TransactionImpl)trans).get_dbgname());
        if (_trace) java.lang.Thread.dumpStack();
    }


    /**
     * Reports STATUS_NO_TRANSACTION when the thread has no live transaction.
     */
    public int getStatus() throws SystemException {
        int status = javax.transaction.Status.STATUS_NO_TRANSACTION;
        Transaction trans = getTransaction();
        if (trans != null){
            status = trans.getStatus();
        }
        if (_debug) dp("getStatus() - " + StatusMap.toString(status));
        return status;
    }


    public void resume(Transaction trans)
           throws InvalidTransactionException,
                  IllegalStateException,
                  SystemException       {
        // Only this manager's TransactionImpl objects can be resumed; null or any other
        // implementation gives InvalidTransactionException.
        if (!(trans != null && (trans instanceof TransactionImpl))){
            if (_debug) dp("resume() - BAD TRANSACTION");
            throw new InvalidTransactionException (ErrorMessages.getResString(ErrorMessages.ERR_INVALID_TRANSACTION, null));
        }
        // A completed transaction is cleared by getTransaction and does not block the resume.
        if (null != getTransaction()){
            if (_debug) dp("resume() - HAVE TRANSACTION");
            throw new IllegalStateException (ErrorMessages.getResString(ErrorMessages.ERR_STATE_HAVE_ACTIVE_TRANS,null));
        }
        setTransaction(trans);
        if (_debug) dp("resume() - " + ((TransactionImpl)trans).get_dbgname());
        if (_trace) java.lang.Thread.dumpStack();
    }


    public void rollback()
            throws IllegalStateException,
                   SecurityException,
                   SystemException{
        Transaction trans = getTransaction();
        if (trans == null){
            if (_debug) dp("rollback() - NO TRANSACTION");
            throw new IllegalStateException (ErrorMessages.getResString(ErrorMessages.ERR_NO_TRANSACTION,null));
        }
        // The finally block detaches the transaction even when rollback throws.
        try{
            trans.rollback();
        }finally{
            clearTransaction();
        }
        if (_debug) dp("rollback() - " + ((TransactionImpl)trans).get_dbgname());
        if (_trace) java.lang.Thread.dumpStack();
    }


    public void setRollbackOnly()
     throws IllegalStateException,
                SystemException{
        // Only marks the transaction; it stays bound to the thread, and a later commit keeps it
        // bound while it is marked for rollback.
        Transaction trans = getTransaction();
        if (trans == null){
            if (_debug) dp("setRollbackOnly() - NO TRANSACTION");
            throw new IllegalStateException (ErrorMessages.getResString(ErrorMessages.ERR_NO_TRANSACTION,null));
        }
        if (_debug) dp("setRollbackOnly()");
        if (_trace) java.lang.Thread.dumpStack();
        trans.setRollbackOnly();
    }


    public void setTransactionTimeout(int seconds) throws SystemException{
        TransContext ctx = getTransContext();
        // Zero selects the default and any other value must be positive: with a default of 60, 0
        // gives 60 while -5 raises ERR_INVALID_TIMEOUT_VALUE. The value is stored on the thread's
        // context and only affects transactions begun later.
        int timeout = (seconds == 0) ? _defaultTimeOut : seconds;
        if (timeout>0){
            ctx.setTimeout(timeout);
            if (_debug) dp("setTransactionTimeout() - " + timeout);
        }
        else{
            if (_debug) dp("setTransactionTimeout() - INVALID VALUE " + seconds);
            throw genSystemException(ErrorMessages.ERR_INVALID_TIMEOUT_VALUE);
        }
    }


    /**
     * Returns null when the thread has no live transaction; otherwise detaches it and leaves it
     * running for a later resume.
     */
    public Transaction suspend() throws SystemException{
        Transaction trans = getTransaction();
        if (trans != null){
            if (_debug) dp("suspend() - " + ((TransactionImpl)trans).get_dbgname());
            if (_trace) java.lang.Thread.dumpStack();
            clearTransaction();
        }
        return trans;
    }


/*
** Methods for Transaction Management
*/

    public Transaction getTransaction() throws SystemException{
        // A transaction that has completed is detached here as it is found, so every caller sees
        // only live transactions.
        TransactionImpl result = (TransactionImpl)getTransContext().getTransaction();
        if (result!= null && result.isCompleted()){
            setTransaction(null);
            result = null;
        }
        return result;
    }

    private void setTransaction(Transaction trans){
        getTransContext().setTransaction(trans);
    }

    private void clearTransaction(){
        getTransContext().setTransaction(null);
    }

    /**
     * Only native transactions are created here; foreign ones are built in adoptPropagated.
     */
    private TransactionImpl createTransaction(long milli){
        TransactionImpl trans = new NativeTransaction(this, milli);
        synchronized (this){
           _admin._statTransactionsTotal++;
        }
        return trans;
    }

    TransContext getTransContext(){
        // Creates and pushes a context on the thread's first use; it receives the default timeout
        // as it is at that moment.
        TransContext ctx = ((TransContext)_threadContext.getContext());
        if (ctx == null){
            ctx = new TransContext(_defaultTimeOut);
            _threadContext.pushContext(ctx);
        }
        return ctx;
    }

    void setTransactionXid(Transaction trans, GlobalTransactionID gtid){
       // An existing entry for the same global id is replaced.
       _transXIDMap.put(gtid, trans);
    }

    void clearTransactionXid(GlobalTransactionID gtid){
       _transXIDMap.remove(gtid);
    }

    TransactionImpl getTransactionXid(GlobalTransactionID gtid){
       return (TransactionImpl)_transXIDMap.get(gtid);
    }

    boolean haveTransactionXid(GlobalTransactionID gtid){
      // True only while a transaction is mapped to the id.
      return (null != _transXIDMap.get(gtid));
    }

    TimerManager getTimeOutTimer(){
        return _timeOutTimer;
    }


/**
*  Methods for FailureRegistry
*/
    public void registerFailureController(FailureController failure){
        if (_debug) dp("registerFailureController()");
        _failure = failure;
    }

/**
*  Methods for RecoveryCoordinatorOperations
*/
    public org.omg.CosTransactions.Status replay_completion(Resource res) throws NotPrepared{
        // Checks the active-resource registrations first and removes the match; then asks the
        // recovery manager, if one exists; with neither it answers StatusRolledBack.
        Status status = org.omg.CosTransactions.Status.StatusRolledBack;
        TransStatus transStatus;
        if ((transStatus = deregisterActiveResource(res))!= null)
            status = StatusMap.XAStatus_to_CosStatus(transStatus.getStatus());
        else if (_recoveryManager != null)
            status = _recoveryManager.replay_completion(res);
        if (_debug) dp("replay_completion -> " + status);
        return status;
    }

 /**
 * Methods and utilities to create, access and destroy the ROOT POA
 */

         ORB getORB(){
        // The ORB given to the constructor.
        return _orb;
    }

    POA getRootPOA() throws SystemException{
        // Resolved once and cached; an unresolvable name is reported as ERR_POA_NOTAVAILABLE.
        if (_rootPOA == null){
        try{
            _rootPOA = (POA) _orb.resolve_initial_references("RootPOA");
        }catch (InvalidName error){
            throw genSystemException(ErrorMessages.ERR_POA_NOTAVAILABLE, error);
        }
    }
    return _rootPOA;
    }

    POA getPOA() throws SystemException{
        // Creates the child POA on first use with user-assigned ids and a transient lifespan, plus
        // two more policies the ORB builds from numeric policy types and short values.
        if (_jtsPOA == null){
            POA root = getRootPOA();
            Any val_req = _orb.create_any();
            val_req.insert_short((short)3);
            Any val_obj = _orb.create_any();
            val_obj.insert_short((short)1);
            try {
                POA jtsPoa =  root.create_POA("jBrokerJTS", null,
                         new Policy[] {
                          root.create_id_assignment_policy(IdAssignmentPolicyValue.USER_ID),
                          root.create_lifespan_policy(LifespanPolicyValue.TRANSIENT),
                          _orb.create_policy(56, val_req),
                          _orb.create_policy(55, val_obj)
                         });
                // The manager is activated before the field is set, so _jtsPOA is never seen in an
                // unusable state.
                jtsPoa.the_POAManager().activate();
                _jtsPOA = jtsPoa;
            }
            catch (PolicyError e){
                throw genSystemException(ErrorMessages.ERR_POA_NOTAVAILABLE, e);
            }
            catch (InvalidPolicy e){
                throw genSystemException(ErrorMessages.ERR_POA_NOTAVAILABLE, e);
            }
            catch (AdapterAlreadyExists e){
                throw genSystemException(ErrorMessages.ERR_POA_NOTAVAILABLE, e);
            }
            catch (AdapterInactive e){
                throw genSystemException(ErrorMessages.ERR_POA_NOTAVAILABLE, e);
            }
        }
    return _jtsPOA;
    }

    void deactivate(org.omg.CORBA.Object ref){
        // A null reference is ignored, and errors are printed rather than thrown, so a caller
        // cleaning up never fails here.
        if (ref != null){
            try{
                byte[] oid = getPOA().reference_to_id(ref);
                getPOA().deactivate_object(oid);
                if (_debug) dp("deactivate(" + new String(oid) + ")");
            }catch(Throwable e){
                e.printStackTrace();
            }
        }
    }

    org.omg.CORBA.Object activate(Servant servant,
                                  String   basename,
                                  GlobalTransactionID    gtid)
                                  throws SystemException {
        // The object id is the base name followed by the global id string; the debug form only
        // changes the log output.
        String name = basename + gtid.toString();
        String dbg  = name;
        if (_debug)
            dbg = basename + gtid.dbg();
        return activate(servant, name, dbg);
    }

    org.omg.CORBA.Object activate(Servant servant,
                                  String name) throws SystemException {
        // Uses the name itself as the debug text.
        return activate(servant, name, name);
    }

    org.omg.CORBA.Object activate(Servant servant,
                                  String name, String dbg)
                                  throws SystemException {

       try{
            // Called for its side effect of making sure _jtsPOA exists before it is used below.
            getPOA();
            // The name's bytes become the object id. Activating the same name twice fails with
            // ObjectAlreadyActive, reported as ERR_CANT_ACTIVATE.
            _jtsPOA.activate_object_with_id(name.getBytes(), servant);
            if (_debug)  dp("activate(" + dbg+ ")");
            // The reference returned is for the servant just activated under that id.
            return _jtsPOA.servant_to_reference(servant);
        }catch (WrongPolicy e){
            throw genSystemException(ErrorMessages.ERR_CANT_ACTIVATE, e);
        }catch (ServantAlreadyActive e){
            throw genSystemException(ErrorMessages.ERR_CANT_ACTIVATE, e);
        }catch (ObjectAlreadyActive e){
            throw genSystemException(ErrorMessages.ERR_CANT_ACTIVATE, e);
        }catch (ServantNotActive e){
            throw genSystemException(ErrorMessages.ERR_CANT_ACTIVATE, e);
        }
    }
/**
*  Utilities to manage the mappings between XAResource, ResourceHandle and Resource
*/

    RecoveryCoordinator getRecoveryCoordinator() throws SystemException{
        if (_recoveryCoord == null){
            // The object id is "RecoveryCoordinator-" followed by the hex form of the instance id,
            // so it is the same on every start with the same service id.
            StringBuffer sb =  new StringBuffer();
            sb.append("RecoveryCoordinator");
            sb.append("-");
            sb.append(Formatter.toHexString(_tmInstanceID));
            String roid = sb.toString();


            _recoveryCoord = (RecoveryCoordinator)activate(new RecoveryCoordinatorPOATie(this), roid);
            if (_debug) dp("createRecoveryCoordinator -> " + _orb.object_to_string(_recoveryCoord));
        }
        return _recoveryCoord;
    }

    public TransactionFactory getTransactionFactory()
    throws SystemException{
        if (_remoteTransFactory == null){
            // Registered under the fixed id "TransactionFactory".
            _remoteTransFactory = (TransactionFactory)activate(new TransactionFactoryPOATie(this),"TransactionFactory");
            if (_debug) dp("createTransactioFactory -> " + _orb.object_to_string(_remoteTransFactory));
        }
        return _remoteTransFactory;
    }


    void registerActiveResource(Resource resource, TransStatus transStatus){
        // Keyed by the stringified reference, so two proxies of one resource share one entry.
        if (_debug) dp("registerActiveResource(" + resource + "," + transStatus + ")");
        // The map holds one reference on the status, which deregistration releases.
        if (_resourceTransMap.put(resourceKey(resource), transStatus) == null)
            transStatus.addRef();
    }

    TransStatus deregisterActiveResource(Resource resource){
        if (_debug) dp("deregisterActiveResource(" + resource + ")");
        TransStatus   transStatus;
        // Removing the entry releases the reference the map held; the status is returned so
        // callers can read its outcome.
        transStatus = (TransStatus)_resourceTransMap.remove(resourceKey(resource));
        if (transStatus != null)
            transStatus.delRef(this);
        return transStatus;
    }

    String resourceKey(Resource resource){
        // The resource must be an ObjectImpl, since its own ORB stringifies it.
        return ((ObjectImpl)resource)._orb()
                                    .object_to_string(resource);
    }

/**
*  Methods for Recovery
*/


    public void recover(
       XAResourceHandleMapper resourceMapper,
       boolean coldStart,
       RecoveryListener listener)
              throws LogException
    {
        // A second call returns at once, leaving the mapper and listener from the first call in
        // place.
        if (_recovered){
            if (_debug) dp("recover() -> ALREADY RECOVERED");
            return ;
        }
        _resourceMapper = resourceMapper;
        _recoveryListener = listener;
        if (coldStart){
            // A cold start discards this instance's logs and starts stamping from 0, so the first
            // new log gets stamp 1; no RecoveryManager is created.
            logFileRemoveAll();
            _logTimeStamp = 0;
            _logCurrent = logFileCreate();
            if (_debug) dp("recover() -> COLD START");
        }
        else{
            if (_debug) dp("recover() -> Start");
            int workerThreads = _admin.getRecoveryWorkerThreads();
            // The recovery manager must exist before recoveryPrep, which adds each log to it.
            _recoveryManager = new RecoveryManager(this, _resourceMapper, workerThreads);
            // check the log directory for all the Log files.
            File[] logs = new File(_logDirectory).listFiles(this);
            // listFiles returns null when the directory cannot be read. This is reported as
            // LogException ERR_NO_LOG_DIR rather than treated as "no logs".
            if(null == logs)
                throw new LogException(ErrorMessages.getResString(ErrorMessages.ERR_NO_LOG_DIR,null), ErrorMessages.ERR_NO_LOG_DIR);
            // Reading the old stamps before opening the new log makes the new log's stamp higher
            // than all of them.
            _logTimeStamp = recoveryPrep(logs, _resourceMapper);
            _logCurrent = logFileCreate();
            // The first argument is true when no listener was supplied.
            _recoveryManager.recover(_recoveryListener == null, false);
            if (_debug) dp("recover() -> Done");
        }
        // Reached only when nothing above threw, so after a LogException begin() keeps refusing
        // work.
        _recovered = true;
    }

    public Enumeration getRecoveryTransactions(){
        // After a cold start no RecoveryManager exists and nothing waits for manual recovery.
        if (_recoveryManager == null) return Collections.emptyEnumeration();
        // Delegates to the recovery manager created by a warm start.
        return _recoveryManager.getRecoveryTransactions();
    }

    void notifyRecoveryEventCompleted(){
        // Exceptions from the listener are swallowed so they cannot disturb the recovery code that
        // calls this.
        _recoveryComplete = true;
        if (_recoveryListener != null){
            try{
               if (_debug) dp("notify - recoveryCompleted");
               _recoveryListener.recoveryCompleted();
            }catch(Throwable t){;}
        }
    }

    // RECOVERY section
    //
    // Reads the timestamp record of every log file, hands the logs to the
    // recovery manager and returns the highest timestamp found. Empty logs
    // are deleted, logs of a newer version are skipped.

    private long recoveryPrep(File[] logs, XAResourceHandleMapper mapper)
        throws LogException{

        long ltime, timeStamp = 0;
        Log log;
        LogRecord rec = null;
        for (int i=0; i<logs.length; i++){
            // Existing logs are opened with the same size limit as new ones, in bytes.
            log = new Log(logs[i], 1024L * _logMaxSize);
            rec = log.readRecord();
            if (null != rec){
                // Every non-empty log must start with the timestamp record. If any log does not,
                // the whole directory is rejected with INVALID_TYPE and recovery stops.
                if (rec.getType() != LogRecord.TYPE_HEADER){
                    // we can't recover the files in this directory
                    throw new LogException("Initial TimeStamp missing", LogException.INVALID_TYPE);
                }
                try{
                    // Reads the stamp and then the version, the order in which logFileCreate
                    // writes them.
                    ltime = rec.readLong();
                    int version = rec.readInt();
                    // A log from a newer version is left on disk, neither added to recovery nor
                    // deleted.
                    if (version > _logVersion){
                        reportWarning(ErrorMessages.getResString(ErrorMessages.ERR_LOG_VERSION) + " ( " + version + " > " + _logVersion + " )");
                        continue;
                    }
                    // For logs stamped 4 and 9 plus one empty log, the empty one is deleted and 9
                    // is returned.
                    if (ltime > timeStamp)
                        timeStamp = ltime; //always highest
                }catch (IOException ioe){
                    throw new LogException(ioe, LogException.INVALID_TYPE);
                }
                _recoveryManager.addLog(ltime, log);
            }
            else{
                log.delete();
            }
        }
        return timeStamp;
    }

    long getResourceRetryMillis(){
        // Converts minutes to milliseconds in long arithmetic, so 5 gives 300000.
        return _admin.getRecoveryResourceRetryMinutes() * 60000L;
    }


    // Set of Methods to dynamically create XAResource-to-ResId mappings

    byte[] getXAResourceId(XAResource xares){
        // Returns null when no mapper was supplied, the mapper gives no handle, or the mapping
        // cannot be logged.
        if (_resourceMapper == null)
            return null;
        byte[]  xaHandle   = _resourceMapper.toHandle(xares);
        if (xaHandle == null) return null;
        ResourceHandle resHdl = new ResourceHandle(xaHandle);
        Integer xaResId = (Integer)_resourceMap.get(resHdl);
        if (xaResId == null) {
           // The lookup above is unsynchronized. Id assignment and logging happen under the lock,
           // once the handle is seen to be still unmapped there.
           synchronized(this){ // Only synchronize here, not before fetch
              // A second check under the lock, so two threads seeing the same new handle assign
              // only one index.
              if ((xaResId = (Integer)_resourceMap.get(resHdl)) != null)
                  return ResHdlToResId(xaResId.intValue());
              // Indexes count up from 0 in the order distinct handles are first seen.
              resHdl.setResId(_resourceCnt++);
              xaResId = resHdl.getResId();
              _resourceMap.put(resHdl, resHdl.getResId());
              if (_debug) dp("creating new RESHDL[" + xaResId + "]");
              try{
                  LogRecord rec = new LogRecord(LogRecord.TYPE_XARES_HANDLE);
                  writeResourceHandle(rec, resHdl.getResIdVal(), xaHandle);
                  // A forced insert, so the mapping is written to the log before its id is
                  // returned to any caller.
                  logInsert(rec, true);
              }
              catch(Exception e){
                  reportWarning(ErrorMessages.getResString(ErrorMessages.ERR_RESID_WRITE, e));
                  return null;
              }
           }
        }
        return ResHdlToResId(xaResId.intValue());
    }

    // A ResId is a 4 byte marker followed by the big-endian resource index
    private byte[] ResHdlToResId(int index){
        // For index 258, bytes 4 to 7 are 0, 0, 1, 2.
        byte[] resId = new byte[8];
        resId[0] = 106;
        resId[1] = 82;
        resId[2] = 105;
        resId[3] = 88;
        resId[4] = (byte) ((index >>> 24) & 0xFF);
        resId[5] = (byte) ((index >>> 16) & 0xFF);
        resId[6] = (byte) ((index >>>  8) & 0xFF);
        resId[7] = (byte) ((index >>>  0) & 0xFF);
        return resId;
    }
    int ResIdToResIndex(byte[] resId){
        // Returns -1 unless the array is 8 bytes long and starts with the marker. Each mask undoes
        // the sign extension of its byte, so bytes 0, 0, 1, 2 give 258, and a last byte of -1
        // contributes 255.
        int index = -1;
        if (resId.length == 8 &&
            resId[0] == 106 &&
            resId[1] == 82 &&
            resId[2] == 105 &&
            resId[3] == 88){
            index  = (resId[4] << 24) & 0xFF000000;
            index |= (resId[5] << 16) & 0x00FF0000;
            index |= (resId[6] <<  8) & 0x0000FF00;
            index |= (resId[7] <<  0) & 0x000000FF;
        }
        return index;
    }

    // set of Methods to translate from Resource to XAResource into ResId and
    // from ResId to XAResource

    boolean writeResId(DataOutput dos, TransResource res) throws IOException{
        // Writes a type byte, an int length and the id bytes, the layout readResId reads back;
        // nothing is written and false is returned when the resource has no id.
        byte[]  resId = res.getXAResourceId(this);
        if (resId == null || resId.length == 0)
            return false;
        dos.writeByte(res.type());
        dos.writeInt(resId.length);
        dos.write(resId);
        return true;
    }

    RecoveringXAResource readResId(DataInput dis, Hashtable recOld) throws IOException{
        byte   type;
        byte[] resId;
        int    size;

        // recOld maps Integer resource indexes to recovered XAResources.
        type = dis.readByte();
        size = dis.readInt();
        switch(type){
            // Ids of plain XAResources must be exactly 8 bytes, in the ResHdlToResId layout. The
            // index is looked up in recOld, and an index not found there gives null.
            case TransResource.RESTYPE_XAResource:
                if (size != 8)
                    throw new IOException(ErrorMessages.getResString(ErrorMessages.ERR_INVALID_RESID_LENGTH));
                resId = new byte[8];
                dis.readFully(resId);
                int index = ResIdToResIndex(resId);
                XAResource xares = (XAResource)recOld.get(Integer.valueOf(index));
                if (xares != null)
                    return new RecoveringXAResource(xares);
                else
                    return null; // UNKNOWN RES
            case TransResource.RESTYPE_Resource:
            case TransResource.RESTYPE_Resource1PH:
                // The length read from the stream sizes the buffer, and readFully reads exactly
                // that many bytes.
                resId = new byte[size];
                dis.readFully(resId);
                // CORBA Resources carry a stringified object reference, which is turned back into a
                // resource through the ORB.
                return new RecoveringXAResource(new ResourceXA(_orb, new String(resId)));
            default:
                throw new IOException(ErrorMessages.getResString(ErrorMessages.ERR_INVALID_RESID_TYPE));
        }
    }


    Log logFileCreate()
        throws LogException{
        // The file name is the first unused one found by logFileMakeNew.
        Log log = new Log(logFileMakeNew(), 1024 * _logMaxSize, _admin.getLogFilePreAlloc());
        try{
            //insert timestamp
            LogRecord rec = new LogRecord(LogRecord.TYPE_HEADER);
            long ltime;
            synchronized(this){ //minimize synchronization
                // Only the increment needs the lock; the record itself is built on a fresh local
                // object.
                ltime = ++_logTimeStamp;
            }
            rec.writeLong(ltime);
            rec.writeInt(_logVersion);
            log.insert(rec, true);
            // store the known resource handles in the new log
            int size = _resourceMap.size();
            if (_debug) dp("There are " + size + " resource handles");
            if (size > 0){
                LogRecord rec1 = new LogRecord(LogRecord.TYPE_XARES_HANDLEARR);
                rec1.writeInt(size);
                if (_debug) dp("writing " + size + " resource handles");
                for (Enumeration keys = _resourceMap.keys(); keys.hasMoreElements();){
                    ResourceHandle handle = (ResourceHandle)keys.nextElement();
                    byte[] resHandle = handle.getXAHandle();
                    writeResourceHandle(rec1, handle.getResIdVal(), resHandle);
                }
                log.insert(rec1, true);
            }
            return log;
        }
        catch(IOException ioe){
            // A half-written log is deleted so that recovery never meets a file without its
            // timestamp record. The IOException is rethrown as LogException LOG_WRITE_ERROR.
            try{
                log.delete();
            }catch(Throwable t){;}
            throw new LogException(ioe, LogException.LOG_WRITE_ERROR);
        }
    }

    /**
     * 36 characters; the name base maps each instance-id byte onto one of them.
     */
    private static final char[] _logfnamemap ="abcdefghijklmnopqrstuvwxyz0123456789".toCharArray();
    /**
     * Digits used for the three-digit file extension.
     */
    private static final char[] _logfextnmap = "0123456789".toCharArray();

    private String logFileGenNameBase(byte[] instanceId){ // use instance id to generate file name base
        StringBuffer fn = new StringBuffer("JBKRJTS_");
        int bv;
        for (int i=0; i<instanceId.length; i++){
            // The byte's unsigned value mod 36 picks the character, so 37 gives 'b' and 200 gives
            // 'u'; a 16-byte MD5 id gives 16 characters after the prefix.
            bv = (255 & instanceId[i]);
            fn.append(_logfnamemap[bv%_logfnamemap.length]);
        }
        return fn.toString();
    }

    private String logFileGenName(int count){ // name base plus a 3 digit extension
        char[] ext = new char[3];
        // Leading places are zero-padded: 7 gives "007", 42 gives "042" and 123 gives "123".
        ext[0] = _logfextnmap[100 <= count? (count/100)%10 : 0];
        ext[1] = _logfextnmap[10 <= count? (count/10)%10 : 0];
        ext[2] = _logfextnmap[count%10];
        return _logNameBase + "." + new String(ext);
    }

    private File logFileMakeNew(){
        File log = null;
        // Tries the extensions 000 to 999 in order and returns the first name not yet on disk, or
        // null when all of them exist.
        for (int i=0; i<1000; i++){
            log = new File(_logDirectory, logFileGenName(i));
            if (!log.exists()) return log;
        }
        return null; // All possible log file names have been used
    }

    private String ensureLogDirectory(String pathname){
        File dir = new File(pathname);
        try{
            // Only an exception falls back to the working directory; mkdirs returning false does
            // not.
            if (!dir.exists()) dir.mkdirs();
        }catch(Exception e){
            dir = new File(System.getProperty("user.dir", "."));
        }
        // Stored as an absolute path, so later working-directory changes do not matter.
        return dir.getAbsolutePath();
    }

    private void logFileRemoveAll(){
        // Only files with this instance's name base are deleted; a directory that cannot be listed
        // deletes nothing.
        File[] files = new File(_logDirectory).listFiles(this);
        if (files != null)
            for(int i=0; i<files.length; i++){
               files[i].delete();
            }
    }

    private File[] logFileFindAll(){
        // Lists this instance's log files, or null if the directory cannot be read.
        return new File(_logDirectory).listFiles(this);
    }

    public boolean accept(File dir, String name){
        // Just filter the names that belong to this server.
        return name.startsWith(_logNameBase);
    }

    void writeResourceHandle(LogRecord log, int resId, byte[] resHandle) throws LogException{
        try{
            // Writes id, length and bytes, the order readResourceHandle reads them back in.
            log.writeInt(resId);
            log.writeInt(resHandle.length);
            log.write(resHandle);
        }catch(IOException ioe){
            // Any IOException becomes LogException LOG_WRITE_ERROR.
            throw new LogException(ioe, LogException.LOG_WRITE_ERROR);
        }
    }

    ResourceHandle readResourceHandle(LogRecord log) throws LogException{
        try{
            int         resId = log.readInt();
            // The stored length sizes the buffer for the handle bytes.
            byte[]      resHandle = new byte[log.readInt()];
            log.readFully(resHandle);
            return new ResourceHandle(resId, resHandle);
        }catch(IOException ioe){
            // Any IOException becomes LogException LOG_READ_ERROR.
            throw new LogException(ioe, LogException.LOG_READ_ERROR);
        }
    }


  /**
  * Utilities for Log Transaction manipulations
  * Insert, Update and delete transaction records
  */

    /**
     * Log (flush) all delayed inserts.
     */
    synchronized boolean logFlush(){
        // Returns true only when there were unforced records and the flush succeeded; a failed
        // flush leaves the flag set, so a later call tries again.
        if (_logFlush){
            try{
                _logCurrent.flush();
                _logFlush = false;
                if (_debug) dp("Log Flushed");
                return true;
            }catch(Throwable t){
                reportWarning("Log Flush failed: " + t);
                return false;
            }
        }
        return false;
    }

    synchronized void logInsert(LogRecord log, boolean force) throws SystemException{
        // count is 1 only after a rollover, which makes the loop insert the same record again.
        int count = 0;
        Log curLog;
        // Retries the insert until it succeeds. A full log (LOG_FULL) makes this loop open a new
        // log file and try the same record again. Any other error code is wrapped and thrown.
        do{
            try{
                _logCurrent.insert(log, force);
                // Log appended but not forced
            if ( !force ) {
                // An unforced insert leaves data pending until logFlush writes it.
                _logFlush = true;
            }
                count = 0;
            }catch(LogException le){
                switch (le.getErrorCode()){
                    // LOG_FULL means the current log cannot take the record. The old log goes to
                    // the LogMonitor for cleanup only after its replacement is open, so _logCurrent
                    // is never left without a usable log.
                    case LogException.LOG_FULL:
                        curLog = _logCurrent;
                        try{
                            _logCurrent = logFileCreate();
                        }
                        catch (LogException le1){
                            throw genSystemException(le1);
                        }
                        //need to push the Log onto the cleanup thread
                        _logMonitor.notifyCleanup(curLog);
                        // After a successful rollover the loop repeats and inserts the record into
                        // the new file.
                        count = 1;
                        break;
                    default: //throw the other errors
                        // Every other error code reaches the caller as a SystemException.
                        throw genSystemException(le);
                    }
            }
        }while(count != 0);
    }

    boolean logXidDone(GlobalTransactionID gtid){
        // Uses the configured flag to decide whether the done record is forced.
        return logXidDone(gtid, _logFlushDone);
    }

    boolean logXidDone(GlobalTransactionID gtid, boolean forceComplete)
    {
        // Every failure is swallowed, so this method always returns true.
        try{
            LogRecord rec = new LogRecord(LogRecord.TYPE_XID_DONE);
            gtid.output(rec);
            logInsert(rec, forceComplete);
        } catch(Exception e){;}
        return(true);
    }

    boolean getFlushDone(){
        // The current setting, which may have been changed at runtime.
        return _logFlushDone;
    }


   /**
    * Warning and error reporting
    */


    void reportWarning(String text){
        // Warnings go to standard error with a fixed prefix.
        System.err.println("JTS [WARNING]: " + text);
    }
    void reportWarning(String text, Exception e){
        System.err.println("JTS [WARNING]: " + text);
        System.err.println();
        System.err.println("JTS [WARNING]: Exception:");
        System.err.println();
        e.printStackTrace();
        // Also prints the nested root exception when the warning carries a JTMSystemException that
        // has one.
        if (e instanceof JTMSystemException &&
            ((JTMSystemException)e)._rootException != null){

           System.err.println();
           System.err.println("JTS [WARNING]: Nested Exception:");
           System.err.println();
           ((JTMSystemException)e)._rootException.printStackTrace();
        }
        System.err.println();
    }
    void reportError(String text){
        // Errors go to standard error with a fixed prefix.
        System.err.println("JTS [ERROR]: " + text);
    }

/**
* XAResourceHandleMapper interface
*/

    static final byte[] FAKEHANDLE = "FAKE".getBytes();

    /**
     * Returns one constant handle for every XAResource.
     */
    public byte[] toHandle(XAResource xa){
        return FAKEHANDLE;
    }
    /**
     * No handle maps back to an XAResource here.
     */
    public XAResource toXAResource(byte[] handle){
        return null;
    }
    /**
     * Holds nothing, so there is nothing to release.
     */
    public void release(XAResource xa){
        ;
    }

/**
* Utilities to configuration properties at runtime
*/

     void propChanged_DefaultTimeout(int timeout){
        // Only affects contexts created afterwards and later setTransactionTimeout(0) calls;
        // existing contexts keep the value they were built with.
        _defaultTimeOut = timeout;
    }


    void propChanged_FlushDone(boolean flush){
        // Changes the force behaviour of later logXidDone(gtid) calls only.
        _logFlushDone = flush;
    }

    static SystemException genSystemException(int package_minor){
        // The message is looked up from the error table by its code.
        return new JTMSystemException(ErrorMessages.getResString(package_minor));
    }

    static SystemException genSystemException(int package_minor, Throwable e){
        // The cause is kept as the root exception, so reportWarning can print it.
        JTMSystemException jtms = new JTMSystemException(ErrorMessages.getResString(package_minor, e));
        jtms.setRootException(e);
        return jtms;
    }

    static SystemException genSystemException(Throwable e) {
        // Wrap the exception; XAExceptions also get their error code described
        JTMSystemException je;
        if (e instanceof XAException){
            XAException xae = (XAException)e;
            // For an XAException, the message also describes its error code.
            je = new JTMSystemException(xae.toString() + " " + ErrorMessages.getResString(ErrorMessages.ERR_WORD_ERRORCODE, null) + TransactionImpl.xaerrcode(xae.errorCode));
        }
        else
                je = new JTMSystemException(e.toString());
        je.setRootException(e);
        return je;
    }

    private static void dp(String msg){
        // Debug output goes to standard output with a fixed prefix.
        System.out.println("JTS_TransMangr - " + msg);
    }
}
