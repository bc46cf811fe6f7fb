/*
 * Drives the CORBA Current object of a freshly started service through status and timeout
 * reporting, begin followed by commit or rollback, and suspend and resume with a Control. It also
 * checks the exceptions raised for calls made in the wrong state. Each test starts its own service
 * with its own id and log directory, so no transaction state carries from one test to the next.
 */
package com.syrorio.jts.core;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.omg.CosTransactions.Control;
import org.omg.CosTransactions.InvalidControl;
import org.omg.CosTransactions.NoTransaction;
import org.omg.CosTransactions.Status;
import org.omg.CosTransactions.SubtransactionsUnavailable;

import org.junit.Test;

public class CurrentTest {
    @Test
    public void currentBeginsCommitsAndRollsBack() throws Exception {
        Jts jts = Jts.started("current-1");
        Jts.Res res = new Jts.Res("rm1");
        TransactionCurrentImpl current = jts.current;
        assertEquals(Status.StatusNoTransaction, current.get_status());
        current.set_timeout(30);
        assertEquals(30, current.get_timeout());
        current.begin();
        assertEquals(Status.StatusActive, current.get_status());
        assertNotNull(current.get_transaction_name());
        // The resource is enlisted through the JTA manager, which sees the transaction begun
        // through Current. With one resource the expected calls end in a one-phase commit and no
        // prepare.
        jts.tm.getTransaction().enlistResource(res);
        current.commit(true);
        assertEquals(Status.StatusNoTransaction, current.get_status());
        assertEquals(Arrays.asList("start", "end", "commit-1pc"), res.calls);

        current.begin();
        // rollback_only only marks the transaction, which stays on the thread until rollback, so
        // the status read in between is MarkedRollback.
        current.rollback_only();
        assertEquals(Status.StatusMarkedRollback, current.get_status());
        current.rollback();
        assertEquals(Status.StatusNoTransaction, current.get_status());
    }

    @Test
    public void suspendAndResumeWithTheControl() throws Exception {
        Jts jts = Jts.started("current-2");
        TransactionCurrentImpl current = jts.current;
        current.begin();
        Control control = current.get_control();
        String name = current.get_transaction_name();
        assertNotNull(control);
        // After suspend the thread has no transaction; resuming with the Control taken before the
        // suspend brings back the transaction of the same name.
        assertNotNull(current.suspend());
        assertEquals(Status.StatusNoTransaction, current.get_status());
        current.resume(control);
        assertEquals(name, current.get_transaction_name());
        current.rollback();
    }

    @Test
    public void currentErrors() throws Exception {
        Jts jts = Jts.started("current-3");
        Jts other = Jts.started("current-3b");
        TransactionCurrentImpl current = jts.current;
        try {
            current.commit(false);
            fail();
        } catch (NoTransaction expected) {
        }
        try {
            current.rollback();
            fail();
        } catch (NoTransaction expected) {
        }
        other.current.begin();
        Control foreign = other.current.get_control();
        // A Control from a second, separately started service must be refused here with
        // InvalidControl.
        try {
            current.resume(foreign);
            fail();
        } catch (InvalidControl expected) {
        }
        current.begin();
        // A second begin while one is active would be a nested transaction, which this Current
        // refuses with SubtransactionsUnavailable.
        try {
            current.begin();
            fail();
        } catch (SubtransactionsUnavailable expected) {
        }
        // Both transactions are rolled back, so neither service is left with one active.
        current.rollback();
        other.current.rollback();
    }
}
