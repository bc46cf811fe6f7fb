/*
 * Holds one transaction context: the current javax.transaction.Transaction, a timeout kept in both
 * seconds and milliseconds, and an imported global transaction ID that can be set only once.
 * TransactionCurrentImpl reaches it through the manager's getTransContext to choose what context
 * to send and to check replies.
 */
package com.syrorio.jts.core;

import javax.transaction.Transaction;

//////////////////////////////////////////////////////////////////////////////
// TransContext - transaction context
//////////////////////////////////////////////////////////////////////////////

class TransContext
{
    private GlobalTransactionID _importedTID = null;    // global TID
    private Transaction _transaction = null;            // current transaction
    private int _timeoutSeconds;                        // txn timeout
    private long _timeoutMillis;                        // txn timeout

    TransContext(int timeoutseconds)                // ctor
    {
        setTimeout(timeoutseconds);
    }

    void setTimeout(int timeoutseconds)
    {
        _timeoutSeconds = timeoutseconds;
        // Milliseconds are derived once here, so getTimeoutMillis needs no arithmetic. For
        // example, 30 seconds stores 30000.
        _timeoutMillis = timeoutseconds * 1000;

    }
    
    int getTimeout()
    {
        return _timeoutSeconds;
    }
    
    long getTimeoutMillis()
    {
        return _timeoutMillis;
    }
    
    void setTransaction(Transaction txn)
    {
        _transaction = txn ;
    }

    Transaction getTransaction()
    {
        return _transaction;
    }

    boolean setImportedTID(GlobalTransactionID importedTID)
    {
        // The first caller wins: the TID is stored only while none is held. Later calls return
        // false and keep the first value, and nothing in this class clears it.
        if (_importedTID == null)
        {
            _importedTID = importedTID;
            return true;
        }
       
        return false;
    }

    GlobalTransactionID getImportedTID()
    {
        return _importedTID;
    }
}

// end-of-file
