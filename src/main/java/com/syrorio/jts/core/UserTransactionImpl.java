/*
 * Implements the JTA UserTransaction interface by forwarding each call unchanged to the
 * TransactionManagerImpl given at construction. Each method therefore behaves as the manager's
 * method of the same name, including the exceptions it throws.
 */
package com.syrorio.jts.core;

import com.syrorio.jbroker.orb.ORB;

import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.SystemException;
import javax.transaction.UserTransaction;

public class UserTransactionImpl implements UserTransaction {
    private final ORB _orb;
    /**
     * Every method below delegates to this manager, so its transaction state is what these calls
     * read and change.
     */
    private final TransactionManagerImpl _tm;

    public UserTransactionImpl(ORB orb, TransactionManagerImpl tm)
    {
        _orb = orb;
        _tm = tm;
    }

    /*
     * For interface javax.transaction.UserTransaction 
     */

    public void begin()
        throws 
            NotSupportedException, 
            SystemException
    {
        _tm.begin();
    }
    
    public void commit()
        throws 
            RollbackException,
            HeuristicMixedException,
            HeuristicRollbackException,
            SecurityException,
            IllegalStateException,
            SystemException
    {
        _tm.commit();
    }
    
    public void rollback()
        throws 
            IllegalStateException,
            SecurityException,
            SystemException
    {
        _tm.rollback();
    }

    public void setRollbackOnly()
        throws 
            IllegalStateException,
            SystemException
    {
        _tm.setRollbackOnly();
    }

    public int getStatus()
        throws SystemException
    {
        return _tm.getStatus();
    }

    public void setTransactionTimeout(int seconds )
        throws SystemException
    {
        // Calls the manager directly; TransactionManagerAdmin's setter and its checks are not
        // involved.
        _tm.setTransactionTimeout(seconds);
    }

}
