/*
 * Tests the client transaction service against a server Jts in the same process. A second ORB is
 * given the server's TransactionFactory as its initial reference and runs the client service. Its
 * UserTransaction and Current then drive transactions whose work is done by the server's servants.
 * The tests check the outcome on a server resource, the empty context sent without a transaction,
 * the Current's rules, and the context that a server's callbacks bring back to the client.
 */
package com.syrorio.jts.core;

import static org.junit.Assert.*;

import com.syrorio.jbroker.api.transaction.ThreadContext;
import com.syrorio.jbroker.orb.ORB;
import com.syrorio.jts.client.TransactionService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import javax.transaction.Status;
import javax.transaction.UserTransaction;

import org.omg.CosTransactions.Synchronization;
import org.omg.CosTransactions.SynchronizationHelper;

import org.junit.Test;

/** The client-only service of an ORB that uses the transaction manager of another ORB. */
public class ClientTest {
    static ORB clientOrb(Jts server) throws Exception {
        // The client ORB reaches the server's factory only through this stringified reference,
        // passed in as the TransactionFactory initial reference.
        String ior = server.orb.object_to_string(server.tm.getTransactionFactory());
        ORB orb = Jts.newOrb("-ORBInitRef", "TransactionFactory=" + ior);
        TransactionService service = new TransactionService(new Properties());
        ThreadContext threadContext = new ThreadContext();
        // initialize comes before setTransactionService, as in Host, so the ORB receives a ready
        // service.
        service.initialize(orb, threadContext, new Properties());
        orb.setTransactionService(service, threadContext);
        return orb;
    }

    @Test
    public void clientCommitsAndRollsBackWorkOfTheServer() throws Exception {
        Jts.Res res = new Jts.Res("server-rm");
        Jts server = Jts.started("client-srv", res);
        ORB orb = clientOrb(server);
        // The client service's UserTransaction is found under this name in the client ORB's INS
        // registry.
        UserTransaction ut = (UserTransaction) orb.getAdapterRegistry().getINSAdapter().getRegistry().lookup("UserTransaction");
        // When the servant runs, the lambda enlists res in the server's transaction; the reference
        // is then rebuilt in the client ORB so that calls from the test carry the client's
        // context.
        Synchronization work = (Synchronization) RemoteTest.servant(server, server,
            () -> server.tm.getTransaction().enlistResource(res));
        work = org.omg.CosTransactions.SynchronizationHelper.narrow(orb.string_to_object(server.orb.object_to_string(work)));

        assertEquals(Status.STATUS_NO_TRANSACTION, ut.getStatus());
        ut.begin();
        assertEquals(Status.STATUS_ACTIVE, ut.getStatus());
        work.before_completion();
        ut.commit();
        assertEquals(Status.STATUS_NO_TRANSACTION, ut.getStatus());
        // With one enlisted resource, the commit reaches it as a one-phase commit.
        assertEquals(Arrays.asList("start", "end", "commit-1pc"), res.calls);

        res.calls.clear();
        ut.begin();
        work.before_completion();
        ut.rollback();
        assertEquals(Arrays.asList("start", "end", "rollback"), res.calls);
        // After rollback the thread has no transaction, so commit is refused as an illegal state.
        try {
            ut.commit();
            fail();
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void requestsWithoutATransactionCarryTheEmptyContext() throws Exception {
        Jts server = Jts.started("client-srv4");
        TransactionService client = new TransactionService(new Properties());
        String ior = server.orb.object_to_string(server.tm.getTransactionFactory());
        client.initialize(Jts.newOrb("-ORBInitRef", "TransactionFactory=" + ior), new ThreadContext(), new Properties());
        // The server service and the client service each write the context of a thread without a
        // transaction and read it back; reading the empty context must not start a transaction on
        // the server thread.
        for (com.syrorio.jbroker.api.transaction.TransactionService service : Arrays.asList(server, client)) {
            org.omg.CORBA.portable.OutputStream out = server.orb.create_output_stream();
            service.sendingRequest(1, out);
            service.receivedRequest(1, out.create_input_stream());
        }
        assertNull(server.tm.getTransaction());
    }

    @Test
    public void clientCurrentRules() throws Exception {
        Jts server = Jts.started("client-srv2");
        ORB orb = clientOrb(server);
        org.omg.CosTransactions.Current current = (org.omg.CosTransactions.Current) orb.resolve_initial_references("TransactionCurrent");
        UserTransaction ut = (UserTransaction) orb.getAdapterRegistry().getINSAdapter().getRegistry().lookup("UserTransaction");
        // The timeout set on the Current belongs to the thread and is read back unchanged.
        current.set_timeout(30);
        assertEquals(30, current.get_timeout());
        current.begin();
        String name = current.get_transaction_name();
        try {
            // While the Current has a transaction, UserTransaction.begin is refused because
            // nesting is not supported.
            ut.begin();
            fail();
        } catch (javax.transaction.NotSupportedException expected) {
        }
        // suspend leaves the thread without a transaction, and resume puts the same Control back,
        // so the name is unchanged.
        org.omg.CosTransactions.Control control = current.suspend();
        assertEquals(org.omg.CosTransactions.Status.StatusNoTransaction, current.get_status());
        current.resume(control);
        assertEquals(name, current.get_transaction_name());
        // This servant suspends the request's transaction and begins another, so its reply can
        // name a different transaction, which the client refuses with INVALID_TRANSACTION.
        Synchronization switching = org.omg.CosTransactions.SynchronizationHelper.narrow(orb.string_to_object(
            server.orb.object_to_string(RemoteTest.servant(server, server, () -> {
                server.tm.suspend();
                server.tm.begin();
            }))));
        try {
            switching.before_completion();
            fail();
        } catch (org.omg.CORBA.INVALID_TRANSACTION expected) {
        }
        // The client's Current still holds the original transaction, which is marked rollback-only
        // and then rolled back.
        ut.setRollbackOnly();
        assertEquals(Status.STATUS_MARKED_ROLLBACK, ut.getStatus());
        current.rollback();
        try {
            // A null Control is refused even on a thread that has no transaction.
            current.resume(null);
            fail();
        } catch (org.omg.CosTransactions.InvalidControl expected) {
        }
    }

    @Test
    public void everyRequestOfATransactionGivesItToTheClientsThread() throws Exception {
        Jts.Res res = new Jts.Res("server-rm");
        Jts server = Jts.started("client-srv3", res);
        ORB orb = clientOrb(server);
        org.omg.CosTransactions.Current current = (org.omg.CosTransactions.Current) orb.resolve_initial_references("TransactionCurrent");
        // Synchronized because it is filled from the client ORB's request threads, not from the
        // test thread.
        List<String> seen = Collections.synchronizedList(new ArrayList<>());
        org.omg.PortableServer.POA poa = org.omg.PortableServer.POAHelper.narrow(orb.resolve_initial_references("RootPOA"));
        poa.the_POAManager().activate();
        // This client-side servant records the name of the transaction its thread sees, or the
        // exception it gets; its reference is rebuilt in the server ORB so that the server calls
        // it with the server's context.
        Synchronization callback = SynchronizationHelper.narrow(server.orb.string_to_object(orb.object_to_string(
            poa.servant_to_reference(new org.omg.CosTransactions.SynchronizationPOA() {
                public void before_completion() {
                    try {
                        seen.add(current.get_control().get_coordinator().get_transaction_name());
                    } catch (Exception e) {
                        seen.add(e.toString());
                    }
                }

                public void after_completion(org.omg.CosTransactions.Status status) {
                }
            }))));
        // The server's work enlists the resource and then calls back twice within the same
        // transaction, so each callback request must give the client thread a Control for it.
        Synchronization work = SynchronizationHelper.narrow(orb.string_to_object(server.orb.object_to_string(
            RemoteTest.servant(server, server, () -> {
                server.tm.getTransaction().enlistResource(res);
                callback.before_completion();
                callback.before_completion();
            }))));

        current.begin();
        String name = current.get_transaction_name();
        work.before_completion();
        current.commit(true);
        // Both callbacks saw the client's own transaction name, and the commit still reached the
        // resource in one phase.
        assertEquals(Arrays.asList(name, name), seen);
        assertEquals(Arrays.asList("start", "end", "commit-1pc"), res.calls);
    }
}
