/*
 * Adapts the client Current to the JTA UserTransaction. Each method calls the matching Current
 * operation and turns its CosTransactions exceptions into the JTA ones, and getStatus maps the Cos
 * status through StatusMap.
 */
package com.syrorio.jts.client;

import com.syrorio.jts.core.StatusMap;

import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.SystemException;
import javax.transaction.UserTransaction;

import org.omg.CORBA.TRANSACTION_ROLLEDBACK;
import org.omg.CosTransactions.HeuristicHazard;
import org.omg.CosTransactions.HeuristicMixed;
import org.omg.CosTransactions.NoTransaction;
import org.omg.CosTransactions.SubtransactionsUnavailable;

/**
 * UserTransaction over the OTS Current of a client-only ORB, its exceptions and statuses mapped
 * to JTA's.
 */
public class UserTransactionImpl implements UserTransaction {
    private final TransactionCurrentImpl _current;

    public UserTransactionImpl(TransactionCurrentImpl current) {
        _current = current;
    }

    public void begin() throws NotSupportedException, SystemException {
        try {
            _current.begin();
        } catch (SubtransactionsUnavailable e) {
            // A begin on a thread that already has a transaction, or a failure to set the new
            // Control, arrives as SubtransactionsUnavailable and is reported as not supported.
            throw new NotSupportedException();
        }
    }

    public void commit() throws RollbackException, HeuristicMixedException, HeuristicRollbackException,
                                SecurityException, IllegalStateException, SystemException {
        try {
            // Heuristics are always requested, so heuristic outcomes reach the caller as JTA
            // exceptions.
            _current.commit(true);
        } catch (NoTransaction e) {
            throw new IllegalStateException();
        } catch (HeuristicMixed e) {
            throw new HeuristicMixedException();
        } catch (HeuristicHazard e) {
            throw new HeuristicRollbackException();
        } catch (TRANSACTION_ROLLEDBACK e) {
            // A rollback reported by the remote commit arrives as the CORBA system exception
            // TRANSACTION_ROLLEDBACK and becomes a RollbackException carrying its text; other
            // system exceptions pass through unchanged.
            throw new RollbackException(e.toString());
        }
    }

    public void rollback() throws IllegalStateException, SecurityException, SystemException {
        try {
            _current.rollback();
        } catch (NoTransaction e) {
            throw new IllegalStateException();
        }
    }

    public void setRollbackOnly() throws IllegalStateException, SystemException {
        try {
            _current.rollback_only();
        } catch (NoTransaction e) {
            throw new IllegalStateException();
        }
    }

    public int getStatus() throws SystemException {
        return StatusMap.CosStatus_to_XAStatus(_current.get_status());
    }

    public void setTransactionTimeout(int seconds) throws SystemException {
        // Sets the thread's timeout, which is used by the next begin; a transaction that has
        // already begun keeps the timeout it was created with.
        _current.set_timeout(seconds);
    }
}
