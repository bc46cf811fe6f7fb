package com.syrorio.jts.core;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.omg.CosTransactions.Control;
import org.omg.CosTransactions.Coordinator;
import org.omg.CosTransactions.Status;
import org.omg.CosTransactions.TransactionFactory;
import org.omg.CosTransactions.TransactionFactoryHelper;

import org.omg.CosTransactions.Synchronization;
import org.omg.CosTransactions.SynchronizationHelper;
import org.omg.CosTransactions.SynchronizationPOA;

import org.junit.Test;

public class RemoteTest {
    @Test
    public void remoteFactoryCreatesAndCommits() throws Exception {
        Jts server = Jts.started("remote-srv");
        Jts client = Jts.started("remote-cli");
        TransactionFactory factory = TransactionFactoryHelper.narrow(
            client.orb.string_to_object(server.orb.object_to_string(server.tm.getTransactionFactory())));
        Control control = factory.create(30);
        Coordinator coord = control.get_coordinator();
        assertEquals(Status.StatusActive, coord.get_status());
        assertNotNull(coord.get_transaction_name());
        assertTrue(coord.is_same_transaction(coord));
        control.get_terminator().commit(true);
    }

    /** A servant of the callee: each call enlists its resource in the callee's current transaction. */
    static Synchronization enlisting(Jts callee, Jts caller, Jts.Res res) throws Exception {
        SynchronizationPOA servant = new SynchronizationPOA() {
            public void before_completion() {
                try {
                    callee.tm.getTransaction().enlistResource(res);
                } catch (Exception e) {
                    throw new org.omg.CORBA.BAD_INV_ORDER(e.toString());
                }
            }

            public void after_completion(Status status) {
            }
        };
        org.omg.CORBA.Object ref = callee.tm.getRootPOA().servant_to_reference(servant);
        callee.tm.getRootPOA().the_POAManager().activate();
        return SynchronizationHelper.narrow(caller.orb.string_to_object(callee.orb.object_to_string(ref)));
    }

    @Test
    public void propagatedCallCommitsCalleeResourceInOnePhase() throws Exception {
        Jts.Res res = new Jts.Res("callee-rm");
        Jts callee = Jts.started("prop-callee", res);
        Jts caller = Jts.started("prop-caller");
        Synchronization work = enlisting(callee, caller, res);
        caller.ut.begin();
        work.before_completion();
        caller.ut.commit();
        assertEquals(Arrays.asList("start", "end", "commit-1pc"), res.calls);
    }
}
