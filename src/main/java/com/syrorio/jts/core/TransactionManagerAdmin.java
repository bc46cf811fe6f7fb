/*
 * Exposes the transaction service's settings and counters as a managed object. The constructor
 * checks each known property found in the system properties or in the supplied Properties. Each
 * getter resolves a value from system properties first, then the stored properties, then a
 * built-in default. Each setter runs the matching validate method and then iSetProperty, which
 * updates the stored properties, mirrors the value into an existing system property, and rewrites
 * the properties file for persistent keys. Timeout and flush-done changes are also pushed to the
 * transaction manager at once, while the statistics fields are only read by the getters here.
 */
package com.syrorio.jts.core;

import com.syrorio.jbroker.admin.ManageableBase;
import com.syrorio.jbroker.orb.ORB;
import com.syrorio.jts.api.TransactionService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URI;
import java.util.Properties;
import java.util.Vector;

/**
 * 
 * This class represents the 'managed-object' for the JTS Admin MBean.
 * 
 **/

public class TransactionManagerAdmin 
    extends ManageableBase
{
    /**
     * Resource name that iSetProperty looks up through the system class loader; persistent changes
     * are written back to the file it resolves to.
     */
    private static final String _propFileName      = "transactions.properties";
    private static final String _version           = "1.02";
    
    /**
     * Numeric log type codes; logTypeName and logTypeOfName convert between them and the names
     * "File", "NativeFile" and "Database" that validateLogType accepts.
     */
    static final int   _LogType_File       = 1;
    static final int   _LogType_NativeFile = 2;
    static final int   _LogType_Database   = 3;

    // 60 second default transaction timeout
    private static final int DEFAULT_TRANSACTION_TIMEOUT = 60;
            
    // default max size for log file
    private static final int DEFAULT_LOG_FILEMAXSIZE = 4096;

    // wait 15 mins between try for failed resources
    private static final int DEFAULT_RECOVERY_RESOURCE_RETRY_MINS = 15; 

    // start 3 Tx recovery worker threads
    private static final int DEFAULT_RECOVERY_WORKER_THREADS = 3; 

    /**
     * Lower bound enforced by validateLogFileMaxSize: "512" passes, "511" is rejected.
     */
    private static final int MIN_LOG_FILEMAXSIZE = 512;

    /**
     * Receives the immediate change notifications for the default timeout and for flush-done.
     */
    private TransactionManagerImpl _tm;
    /**
     * Backing store for the getters and setters; after the constructor it is never null.
     */
    private Properties _properties;
    private String _serviceID;

    TransactionManagerAdmin(TransactionManagerImpl tm, 
                            ORB orb, 
                            Properties properties, 
                            String serviceID)
    {
        super(orb, "JTSAdmin");
        _tm = tm;
        // May still be null here; the loop below reads the parameter and guards null itself, and
        // the last statement of the constructor swaps a null for an empty Properties.
        _properties = properties;
        _serviceID = serviceID;

        // If a property was in the props text file, and also in 
        // the environment, the environment wins. So do nothing
        // to the property in this case, by letting the TM pick up
        // the property from the default (system) properties.
        
        // However, we should perform sanity checking on any 
        // property we find. Get each of the props and do some rough
        // validation on them it they are non-null.

        for ( int i=0; i<TransactionService.ALL_PROPS.length; ++i )
        {
            // find the property in the env. 
            String name = TransactionService.ALL_PROPS[i];
            // A system value is the one validated, and a value for the same key in the Properties
            // object is then ignored, matching the lookup order of iGetProperty.
            String value = System.getProperty(name);
            if ( null == value )
            {
                // Not in env, get the value from the props object
                if ( null == properties || !properties.containsKey(name) )
                {
                    // Keys found in neither source are left alone, so the getters later fall back
                    // to their defaults.
                    continue;
                }
                value = properties.getProperty(TransactionService.ALL_PROPS[i]);
            }

            // Validate each property, if it exists
            try
            {
                // Names that match no branch pass through unchecked, and any failure in a branch
                // aborts construction with an IllegalArgumentException naming the key and value.
                if ( name.equals(TransactionService.PROPERTY_TRANSACTION_TIMEOUT) )
                {
                    validateTransactionTimeout(value);
                }

                else if ( name.equals(TransactionService.PROPERTY_LOG_DIRECTORY) )
                {
                    // Validation can create the log directory as a side effect during
                    // construction.
                    validateLogDirectory(value);
                }

                else if ( name.equals(TransactionService.PROPERTY_LOG_TYPE) )
                {
                    validateLogType(value);
                }

                else if ( name.equals(TransactionService.PROPERTY_LOG_FILEMAXSIZE) )
                {
                    validateLogFileMaxSize(value);
                }

                else if ( name.equals(TransactionService.PROPERTY_LOG_FILEPREALLOC) )
                {
                    validateLogFilePreAlloc(value);
                }

                else if ( name.equals(TransactionService.PROPERTY_LOG_FLUSH_DONE) )
                {
                    validateLogFlushDone(value);
                }

                else if ( name.equals(TransactionService.PROPERTY_RECOVERY_WORKER_THREADS) )
                {
                    validateRecoveryWorkerThreads(value);
                }

                else if ( name.equals(TransactionService.PROPERTY_RECOVERY_RESOURCE_RETRY_MINS) )
                {
                    validateRecoveryResourceRetryMinutes(value);
                }

                else if ( name.equals(TransactionService.PROPERTY_DEBUG_MODES) )
                {
                    // Unlike the other branches, this one applies the value: it clears all debug
                    // modes and sets the given ones.
                    setDebugModes(value);
                }
            }

            catch ( Throwable t )
            {
                // Simply throw an illegal arg exception.
                throw new IllegalArgumentException(
                            "Error setting property "+name+", value "+value+", reason "+t.getMessage());
            }
        }

        // keep a reference to the original props ! Without any, the getters and setters use an
        // empty set of their own.

        _properties = null == properties ? new Properties() : properties;
    }

    //
    // Managed Methods. 
    //

    Vector _activeTX = new Vector();
    /**
     * Returns a shallow copy, so the caller can iterate or change the returned Vector without
     * affecting _activeTX.
     */
    public Vector getActiveTX() 
    { 
        return (Vector) _activeTX.clone();
    }

    public String getServiceID() 
    {
        return _serviceID;
    }

    public String getVersion() 
    {
        return _version;
    }

    long _statTransactionsTotal = 0;
    long _statTransactionsCompleted = 0;

    public long getTransactionsTotal() 
    {
        return _statTransactionsTotal;
    }

    long _statTransactionsCommit = 0;
    public long getTransactionsCommitted() 
    {
        return _statTransactionsCommit;
    }

    long _statTransactionsRollback = 0;
    public long getTransactionsRolledback() 
    {
        return _statTransactionsRollback;
    }

    long _statTransactionsTimedout = 0;
    public long getTransactionsTimedOut() 
    {
        return _statTransactionsTimedout;
    }

    long _statForeignTransactions;
    long _statForeignTransactionsCompleted;
    public long getForeignTransactionsTotal() 
    { 
        return _statForeignTransactions;
    }

    public long getForeignTransactionsActive() 
    { 
        // Derived count, e.g. 10 foreign transactions started and 7 completed gives 3 active.
        return _statForeignTransactions - _statForeignTransactionsCompleted;
    }

    public int getTransactionTimeout()
    {
        // A missing, unparsable or negative value yields 60 seconds, while "0" is returned as 0.
        return iGetPropertyInt(TransactionService.PROPERTY_TRANSACTION_TIMEOUT, DEFAULT_TRANSACTION_TIMEOUT);
    }

    public void setTransactionTimeout(int timeout)
        throws Exception
    {
        // The int overload goes through the String form so both share one validation path.
        setTransactionTimeout(String.valueOf(timeout));
    }

    public void setTransactionTimeout(String timeout)
        throws Exception
    {
        validateTransactionTimeout(timeout);

        int iTimeout = Integer.parseInt(timeout);
        // Validation accepts any integer, so zero or a negative value is replaced here, e.g. -5 is
        // stored as "60".
        if ( iTimeout <= 0 )
        { iTimeout = DEFAULT_TRANSACTION_TIMEOUT; } // Default in error
        // The value is stored first and then pushed to the manager, so the new default timeout
        // takes effect without a restart.
        iSetProperty(TransactionService.PROPERTY_TRANSACTION_TIMEOUT, String.valueOf(iTimeout));
        
        // Dynamic (immediate) prop change
        _tm.propChanged_DefaultTimeout(iTimeout);
    }

    /**
     * Checks only integer syntax; the range is handled by the setter. A null string also fails to
     * parse and becomes an IllegalArgumentException.
     */
    private void validateTransactionTimeout(String s)
    {
        try
        {
            Integer.parseInt(s);
        }

        catch (NumberFormatException ex )
        {
            throw new IllegalArgumentException();
        }
    }

    public String getLogDirectory()
    {
        // Defaults to the JVM's working directory.
        return iGetProperty(TransactionService.PROPERTY_LOG_DIRECTORY, 
                           System.getProperty("user.dir"));
    }


    public void setLogDirectory(String path)
        throws Exception
    {
        // The stored value is the absolute path returned by validation, so a null or empty
        // argument is stored as the working directory.
        path = validateLogDirectory(path);
        iSetProperty(TransactionService.PROPERTY_LOG_DIRECTORY, path);
    }

    private String validateLogDirectory(String path) 
    {
        if ( null == path || path.length() == 0 )
        {
            path = System.getProperty("user.dir");
        }

        try
        {
            // Now check that it denotes a writable directory
            File f = new File(path);
            // mkdirs also creates missing parents; its result is not used, because the existence
            // check that follows decides.
            if ( !f.exists() )
                f.mkdirs();

            if ( !f.exists() )
            {
                throw new IllegalArgumentException("(" + path + ") " + f.getAbsolutePath() + " does not exist");
            }
            if ( !f.isDirectory() )
            {
                throw new IllegalArgumentException("(" + path + ") " + f.getAbsolutePath() + " is not a directory");
            }
            if ( !f.canWrite() )
            {
                throw new IllegalArgumentException("No write permission to "+f.getAbsolutePath());
            }
            if ( !f.canRead() )
            {
                throw new IllegalArgumentException("No read permission to "+f.getAbsolutePath());
            }

            return f.getAbsolutePath();
        }

        catch ( Throwable e )
        {
            // Any failure, including a SecurityException from the File checks, is rethrown as an
            // IllegalArgumentException that keeps its message.
            throw new IllegalArgumentException(e.getMessage());
        }
    }

    public String getLogType()
    {
        // Defaults to "File".
        return iGetProperty(TransactionService.PROPERTY_LOG_TYPE, "File");
    }

    public void setLogType(String s)
        throws Exception
    {
        validateLogType(s);
        iSetProperty(TransactionService.PROPERTY_LOG_TYPE, s);
    }

    private void validateLogType(String logType) 
    {
        // A null value passes, and the comparison ignores case, so "database" passes too.
        if ( null != logType )
        {
            if ( !logType.equalsIgnoreCase("File") &&
                 !logType.equalsIgnoreCase("NativeFile") &&
                 !logType.equalsIgnoreCase("Database") )
            {
                throw new IllegalArgumentException();
            }
        }
    }

    public int getLogFileMaxSize()
    {
        return iGetPropertyInt(
                               TransactionService.PROPERTY_LOG_FILEMAXSIZE, 
                               DEFAULT_LOG_FILEMAXSIZE);
    }

    public void setLogFileMaxSize(int size)
        throws Exception
    {
        setLogFileMaxSize(Integer.toString(size));
    }

    public void setLogFileMaxSize(String s)
        throws Exception
    {
        // The string is stored exactly as given once it parses and meets the minimum.
        validateLogFileMaxSize(s);
        iSetProperty(TransactionService.PROPERTY_LOG_FILEMAXSIZE, s);
    }

    private void validateLogFileMaxSize(String logFileMaxSize) 
    {
        int iMaxSize = 0; // invalid number

        try
        {
            iMaxSize = Integer.parseInt(logFileMaxSize);
        }

        catch (NumberFormatException e)
        {
            throw new IllegalArgumentException();
        }
        
        // The 4096 default passes, while 100 is rejected.
        if ( iMaxSize < MIN_LOG_FILEMAXSIZE )
        {
            throw new IllegalArgumentException();
        }
    }

    public boolean getLogFilePreAlloc()
    {
        // Defaults to true; a value other than true or false, in any case, also falls back to
        // true.
        return iGetPropertyBoolean(TransactionService.PROPERTY_LOG_FILEPREALLOC, true);
    }

    public void setLogFilePreAlloc(boolean preAlloc)
        throws Exception
    {
        setLogFilePreAlloc(Boolean.toString(preAlloc));
    }

    public void setLogFilePreAlloc(String s)
        throws Exception
    {
        validateLogFilePreAlloc(s);
        iSetProperty(TransactionService.PROPERTY_LOG_FILEPREALLOC, s);
    }

    private void validateLogFilePreAlloc(String preAlloc) 
    {
        // A null value passes, and case is ignored, so "TRUE" is accepted.
        if ( preAlloc != null )
        {
            if ( !preAlloc.equalsIgnoreCase(Boolean.TRUE.toString()) &&
                 !preAlloc.equalsIgnoreCase(Boolean.FALSE.toString()) )
            {
                throw new IllegalArgumentException();
            }
        }
    }


    public boolean getLogFlushDone()
    {
        return iGetPropertyBoolean(TransactionService.PROPERTY_LOG_FLUSH_DONE, false);
    }

    public void setLogFlushDone(boolean flushDone)
        throws Exception
    {
        setLogFlushDone(Boolean.toString(flushDone));
    }

    public void setLogFlushDone(String s)
        throws Exception
    {
        validateLogFlushDone(s);
        iSetProperty(TransactionService.PROPERTY_LOG_FLUSH_DONE, s);
        // Boolean.parseBoolean ignores case, so "TRUE" tells the manager true; the value is stored
        // before the manager is notified.
        _tm.propChanged_FlushDone(Boolean.parseBoolean(s));
    }

    private void validateLogFlushDone(String flushDone) 
    {
        if ( flushDone != null )
        {
            if ( !flushDone.equalsIgnoreCase(Boolean.TRUE.toString()) &&
                 !flushDone.equalsIgnoreCase(Boolean.FALSE.toString()) )
            {
                throw new IllegalArgumentException();
            }
        }
    }

    public int getRecoveryWorkerThreads()
    {
        // Defaults to 3 threads.
        return iGetPropertyInt(TransactionService.PROPERTY_RECOVERY_WORKER_THREADS, 
                                DEFAULT_RECOVERY_WORKER_THREADS);
    }

    public void setRecoveryWorkerThreads(int n)
    throws Exception
    {
        setRecoveryWorkerThreads(Integer.toString(n));
    }

    public void setRecoveryWorkerThreads(String s)
    throws Exception
    {
        validateRecoveryWorkerThreads(s);
        iSetProperty(TransactionService.PROPERTY_RECOVERY_WORKER_THREADS, s);
    }

    private void validateRecoveryWorkerThreads(String threads) 
    {
        int n = 0; // invalid number

        try
        {
            n = Integer.parseInt(threads);
        }

        catch (NumberFormatException e)
        {
            throw new IllegalArgumentException();
        }
        
        // Zero is accepted here; only negative counts are rejected.
        if ( n < 0)
        {
            throw new IllegalArgumentException();
        }
    }

    public int getRecoveryResourceRetryMinutes()
    {
        return iGetPropertyInt(
                               TransactionService.PROPERTY_RECOVERY_RESOURCE_RETRY_MINS, 
                               DEFAULT_RECOVERY_RESOURCE_RETRY_MINS);
    }

    public void setRecoveryResourceRetryMinutes(int mins)
        throws Exception
    {
        setRecoveryResourceRetryMinutes(Integer.toString(mins));
    }

    public void setRecoveryResourceRetryMinutes(String s)
        throws Exception
    {
        validateRecoveryResourceRetryMinutes(s);
        iSetProperty(TransactionService.PROPERTY_RECOVERY_RESOURCE_RETRY_MINS, s);
    }

    private void validateRecoveryResourceRetryMinutes(String minsS) 
    {
        int mins = 0; // invalid number

        try
        {
            mins = Integer.parseInt(minsS);
        }

        catch (NumberFormatException e)
        {
            throw new IllegalArgumentException();
        }
        
        // The retry interval must be at least 1 minute, so "0" is rejected.
        if ( mins < 1 )
        {
            throw new IllegalArgumentException();
        }
    }


    public String getDebugModes()
    {
        // Read from JtsDebug rather than from _properties, so it reflects the modes currently set.
        return JtsDebug.getDebug();
    }


    /**
     * Clears all modes first so earlier ones do not linger; if validation returns null, every mode
     * stays cleared. The value is not written to _properties or to the properties file.
     */
    public void setDebugModes(String s)
    {
        // clear all first, then set the new modes if any specified.
        JtsDebug.clrDebugAll();

        // validate and set.
        String debug = JtsDebug.validate(s);
        if ( null != debug )
            JtsDebug.setDebug(debug);
    }

    //
    // Property fetch and set methods
    //

    private String iGetProperty(String key, String defval)
    {
        // System properties take precedence; otherwise the
        // value comes from _properties.

        String val = System.getProperty(key);
        // A system property shadows any stored value, which is why iSetProperty also updates a
        // system property that is already set.
        if ( null == val )
        {
            val = _properties.getProperty(key, defval);
        }

        return val;
    }

    /**
     * Examples of the result: "abc" and "-1" give defval, and "0" gives 0.
     */
    private int iGetPropertyInt(String key, int defval)
    {
        int ret = defval;
        String sval = iGetProperty(key, null);
        if ( sval != null )
        {
            try
            {
                ret = Integer.parseInt(sval);
                if ( ret < 0 )
                    ret = defval;
            }
            catch (NumberFormatException nfe)
            {
                ret = defval;
            }
        }
        return ret;
    }

    /**
     * Only "true" or "false" in any case is recognised; anything else, or an absent key, gives
     * defval.
     */
    boolean iGetPropertyBoolean(String key, boolean defval)
    {
        String sval = iGetProperty(key, null);
        if ( sval != null )
        {
            if ( sval.equalsIgnoreCase("true") )
                return true;
    
            if ( sval.equalsIgnoreCase("false") )
                return false;
        }

        return defval;
    }

    // Return true if the prop name is a 'persistent' property,
    // storable in the Transaction Service properties file.
    private boolean isPersistent(String name)
    {
        boolean bpersistent = false;
        // Linear scan of PERSISTENT_PROPS; an exact, case-sensitive match marks the name as
        // persistent.
        for ( int i=0; i<TransactionService.PERSISTENT_PROPS.length; ++i )
        {
            if ( TransactionService.PERSISTENT_PROPS[i].equals(name) )
            {
                bpersistent = true;
                break;
            }
        }

        return bpersistent;
    }


    private void iSetProperty(String key, String val)
        throws Exception
    {
        // Update the props file only if the value changed and
        // this is a 'persistent' property

        if ( !val.equals(_properties.getProperty(key, null)) )
        {
            // The file is touched only when the value differs from the one in _properties and the
            // key is persistent; the comparison ignores system properties.
            if ( isPersistent(key) )
            {
                FileInputStream fis = null;
                FileOutputStream fos = null;

                // File(URI) needs a file: URI, so the resource must resolve to a plain file on the
                // class path; otherwise the exception propagates to the setter's caller.
                try
                {
                    // Try and store the persistent props
                    File f = new File(new URI(ClassLoader.getSystemResource(_propFileName).toString()));
                
                    // Read & write to the one and only transactions.properties file
                    fis = new FileInputStream(f);

                    Properties fileProps = new Properties();
                    fileProps.load(fis);
                    // The input stream is closed before a FileOutputStream truncates the same
                    // file; the second close in finally is then harmless.
                    fis.close();

                    // store rewrites the whole file from fileProps, so other keys are kept but the
                    // file's original comments and ordering are not.
                    fileProps.put(key, val);
                    fos = new FileOutputStream(f);
                    fileProps.store(fos, null);
                }
                finally
                {
                    if ( null != fis )
                    {
                        try { fis.close(); } catch ( Exception ignore ) {}
                    }
                    if ( null != fos )
                    {
                        try { fos.close(); } catch ( Exception ignore ) {}
                    }
                }
            }
        }

        // Update our props, and also the system props if found in the system props
        _properties.put(key, val);
        // Mirrored only when already set as a system property, so getters, which prefer system
        // properties, return the new value.
        if ( null != System.getProperty(key, null) )
            System.setProperty(key, val);
    }


    //
    // Utility routines
    //

    String logTypeName(int logType)
    {
        // Inverse of logTypeOfName for the three known codes.
        switch ( logType )
        {
            case _LogType_File :
                return "File";

            case _LogType_NativeFile :
                return "NativeFile";

            case _LogType_Database :
                return "Database";
        }

        // An unknown code yields a descriptive string, e.g. 7 gives "InvalidValue - 7".
        return ("InvalidValue - "+logType);
    }

    int logTypeOfName(String logTypeName)
    {
        if ( logTypeName != null )
        {
            // The match is exact and case-sensitive; any other string, including null, falls
            // through to _LogType_File.
            if ( logTypeName.equals("File") )
            {
                return TransactionManagerAdmin._LogType_File;
            }

            else
            if ( logTypeName.equals("NativeFile") )
            {
                return TransactionManagerAdmin._LogType_NativeFile;
            }

            else
            if ( logTypeName.equals("Database") )
            {
                return TransactionManagerAdmin._LogType_Database;
            }
        }

        return TransactionManagerAdmin._LogType_File;
    }

}
