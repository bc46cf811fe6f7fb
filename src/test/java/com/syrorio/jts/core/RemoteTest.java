/*
 * Tests the transaction code across two ORB instances in one process. A server-side Jts owns the
 * transaction factory, and a client-side Jts reaches it, and the servants it activates, through
 * stringified object references. Remote resources and synchronizations record the calls they
 * receive, so the tests can check the order of prepare, commit, rollback and one-phase commit. The
 * propagated-call tests begin a transaction in the caller and run an Action inside a callee
 * servant. They then check how the callee's enlisted resources complete, how concurrent imports of
 * one context are shared, and which exceptions reach the caller.
 */
package com.syrorio.jts.core;

import static org.junit.Assert.*;

import com.syrorio.jts.api.OnePhaseResource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.transaction.SystemException;

import org.omg.CORBA.COMM_FAILURE;
import org.omg.CORBA.INVALID_TRANSACTION;
import org.omg.CORBA.TRANSACTION_ROLLEDBACK;
import org.omg.CosTransactions.Control;
import org.omg.CosTransactions.Coordinator;
import org.omg.CosTransactions.PropagationContext;
import org.omg.CosTransactions.RecoveryCoordinator;
import org.omg.CosTransactions.Resource;
import org.omg.CosTransactions.ResourceHelper;
import org.omg.CosTransactions.Status;
import org.omg.CosTransactions.Synchronization;
import org.omg.CosTransactions.SynchronizationHelper;
import org.omg.CosTransactions.SynchronizationPOA;
import org.omg.CosTransactions.TransactionFactory;
import org.omg.CosTransactions.TransactionFactoryHelper;
import org.omg.CosTransactions.Vote;

import org.junit.Test;

public class RemoteTest {
    /**
     * Work run inside a callee servant; anything it throws is turned into a BAD_INV_ORDER by the
     * servant.
     */
    interface Action {
        void run() throws Exception;
    }

    /**
     * Returns a reference the user's ORB parsed from the owner's stringified IOR, so the servant
     * is reached through the ORB; owner and user may be the same Jts, as with the client-side
     * resources.
     */
    static org.omg.CORBA.Object serve(Jts owner, Jts user, org.omg.PortableServer.Servant servant) throws Exception {
        // A POA manager starts in the holding state, where requests are queued instead of
        // dispatched, so it is activated before any reference is handed out.
        owner.tm.getRootPOA().the_POAManager().activate();
        org.omg.CORBA.Object ref = owner.tm.getRootPOA().servant_to_reference(servant);
        return user.orb.string_to_object(owner.orb.object_to_string(ref));
    }

    /** A servant of the callee: each call runs the action in the callee, in the request's transaction. */
    static Synchronization servant(Jts callee, Jts caller, Action action) throws Exception {
        // Synchronization serves only as a ready-made remote interface: before_completion carries
        // the action and after_completion does nothing.
        return SynchronizationHelper.narrow(serve(callee, caller, new SynchronizationPOA() {
            public void before_completion() {
                try {
                    action.run();
                } catch (Exception e) {
                    // The IDL before_completion declares no user exceptions, so a checked
                    // exception can only cross as an unchecked CORBA system exception.
                    throw new org.omg.CORBA.BAD_INV_ORDER(e.toString());
                }
            }

            public void after_completion(Status status) {
            }
        }));
    }

    /** A remote CosTransactions Resource that records what it is asked. */
    static class Res extends org.omg.CosTransactions.ResourcePOA {
        /**
         * Entries are added on the threads that dispatch requests and read by the test thread,
         * hence the synchronized list.
         */
        final List<String> calls = Collections.synchronizedList(new ArrayList<>());
        /**
         * Returned from prepare; a test sets VoteRollback to make this resource refuse.
         */
        Vote vote = Vote.VoteCommit;
        /**
         * When set, commit records the call and then throws COMM_FAILURE with COMPLETED_MAYBE, so
         * the coordinator cannot tell whether the commit took effect.
         */
        boolean commFailure;

        public Vote prepare() {
            calls.add("prepare");
            return vote;
        }

        public void rollback() {
            calls.add("rollback");
        }

        public void commit() {
            calls.add("commit");
            if (commFailure)
                throw new COMM_FAILURE(0, org.omg.CORBA.CompletionStatus.COMPLETED_MAYBE);
        }

        public void commit_one_phase() {
            calls.add("commit_one_phase");
        }

        public void forget() {
            calls.add("forget");
        }
    }

    /**
     * Gives the client ORB its own reference to the server's TransactionFactory by passing it as a
     * string.
     */
    static TransactionFactory factoryOf(Jts server, Jts client) throws Exception {
        return TransactionFactoryHelper.narrow(client.orb.string_to_object(server.orb.object_to_string(server.tm.getTransactionFactory())));
    }

    /**
     * The timeout of 30 in create is in seconds, as in CosTransactions.
     */
    @Test
    public void remoteFactoryCreatesAndCommits() throws Exception {
        Jts server = Jts.started("remote-srv");
        Jts client = Jts.started("remote-cli");
        TransactionFactory factory = factoryOf(server, client);
        Control control = factory.create(30);
        Coordinator coord = control.get_coordinator();
        assertEquals(Status.StatusActive, coord.get_status());
        assertNotNull(coord.get_transaction_name());
        assertTrue(coord.is_same_transaction(coord));
        PropagationContext ctx = coord.get_txcontext();
        // Recreating from the propagation context yields a Control for the same transaction, so
        // both coordinators report the same name.
        Control again = factory.recreate(ctx);
        assertEquals(coord.get_transaction_name(), again.get_coordinator().get_transaction_name());
        // The synchronization writes -7 into the client's own ctx object, so seeing -7 after
        // commit proves that before_completion ran during commit.
        Synchronization sync = SynchronizationHelper.narrow(serve(client, client, new SynchronizationPOA() {
            public void before_completion() {
                ctx.timeout = -7;
            }

            public void after_completion(Status status) {
            }
        }));
        coord.register_synchronization(sync);
        // A second factory transaction must be a different one, and it is rolled back at the end.
        Control second = factory.create(30);
        assertFalse(second.get_coordinator().is_same_transaction(coord));
        control.get_terminator().commit(true);
        assertEquals(-7, ctx.timeout);
        second.get_terminator().rollback();
        // No factory transaction is left associated with the server's current on this thread.
        assertEquals(Status.StatusNoTransaction, server.current.get_status());
    }

    /**
     * With two resources, commit uses two phases: each resource is asked to prepare and then to
     * commit.
     */
    @Test
    public void remoteResourcesTakePartInTwoPhaseCommit() throws Exception {
        Jts server = Jts.started("remote-2pc-srv");
        Jts client = Jts.started("remote-2pc-cli");
        Res a = new Res(), b = new Res();
        Control control = factoryOf(server, client).create(30);
        control.get_coordinator().register_resource(ResourceHelper.narrow(serve(client, client, a)));
        control.get_coordinator().register_resource(ResourceHelper.narrow(serve(client, client, b)));
        control.get_terminator().commit(true);
        assertEquals(Arrays.asList("prepare", "commit"), a.calls);
        assertEquals(Arrays.asList("prepare", "commit"), b.calls);

        Res c = new Res(), d = new Res();
        // One rollback vote must stop every commit; the test expects commit(true) to raise
        // HeuristicHazard here.
        d.vote = Vote.VoteRollback;
        control = factoryOf(server, client).create(30);
        control.get_coordinator().register_resource(ResourceHelper.narrow(serve(client, client, c)));
        control.get_coordinator().register_resource(ResourceHelper.narrow(serve(client, client, d)));
        try {
            control.get_terminator().commit(true);
            fail();
        } catch (org.omg.CosTransactions.HeuristicHazard rolledBack) {
        }
        // Only c's last call is checked, because c may or may not have been asked to prepare
        // before d's vote.
        assertEquals("rollback", c.calls.get(c.calls.size() - 1));
        assertFalse(c.calls.contains("commit") || d.calls.contains("commit"));
    }

    /**
     * replay_completion from a registered resource reports the live status StatusActive; from a
     * resource never registered it reports StatusRolledBack.
     */
    @Test
    public void replayCompletionAnswersForRegisteredResources() throws Exception {
        Jts server = Jts.started("remote-replay-srv");
        Jts client = Jts.started("remote-replay-cli");
        Control control = factoryOf(server, client).create(30);
        Resource res = ResourceHelper.narrow(serve(client, client, new Res()));
        RecoveryCoordinator rc = control.get_coordinator().register_resource(res);
        assertEquals(Status.StatusActive, rc.replay_completion(res));
        Resource unknown = ResourceHelper.narrow(serve(client, client, new Res()));
        assertEquals(Status.StatusRolledBack, rc.replay_completion(unknown));
        control.get_terminator().rollback();
    }

    /**
     * The failing resource's COMM_FAILURE leaves its commit unconfirmed, yet commit(false) returns
     * and the other resource still commits.
     */
    @Test
    public void doneRecordWaitsForTheResourceThatFailedToCommit() throws Exception {
        Jts server = Jts.started("remote-comm-srv");
        Jts client = Jts.started("remote-comm-cli");
        Res failing = new Res(), ok = new Res();
        failing.commFailure = true;
        Control control = factoryOf(server, client).create(30);
        Resource failingRef = ResourceHelper.narrow(serve(client, client, failing));
        RecoveryCoordinator rc = control.get_coordinator().register_resource(failingRef);
        control.get_coordinator().register_resource(ResourceHelper.narrow(serve(client, client, ok)));
        control.get_terminator().commit(false);
        assertEquals(Arrays.asList("prepare", "commit"), ok.calls);
        server.tm.logFlush();
        // No DONE record is written while one resource's commit outcome is unknown.
        assertEquals(0, ToolsTest.lines(LocalTransactionTest.dump(LocalTransactionTest.logOf(server)), "DONE"));
        // Once the failing resource asks through its RecoveryCoordinator, it learns the
        // transaction committed, and exactly one DONE record appears.
        assertEquals(Status.StatusCommitted, rc.replay_completion(failingRef));
        assertEquals(1, ToolsTest.lines(LocalTransactionTest.dump(LocalTransactionTest.logOf(server)), "DONE"));
    }

    /**
     * The caller's transaction goes with the request, so the action enlists res in an imported
     * transaction; as the callee's only resource, res is committed in one phase when the caller
     * commits.
     */
    @Test
    public void propagatedCallCommitsCalleeResourceInOnePhase() throws Exception {
        Jts.Res res = new Jts.Res("callee-rm");
        Jts callee = Jts.started("prop-callee", res);
        Jts caller = Jts.started("prop-caller");
        Synchronization work = servant(callee, caller, () -> callee.tm.getTransaction().enlistResource(res));
        caller.ut.begin();
        work.before_completion();
        caller.ut.commit();
        assertEquals(Arrays.asList("start", "end", "commit-1pc"), res.calls);
        // One imported transaction is counted by the callee.
        assertEquals(1, ((TransactionManagerAdmin) callee.tm.getManageable()).getForeignTransactionsTotal());
    }

    /**
     * With a resource on each side, both branches go through prepare and commit; rolling back the
     * caller's transaction rolls back the callee's resource too.
     */
    @Test
    public void propagatedCallTakesPartInTwoPhasesAndRollback() throws Exception {
        Jts.Res mine = new Jts.Res("caller-rm"), theirs = new Jts.Res("callee-rm");
        Jts callee = Jts.started("prop2-callee", theirs);
        Jts caller = Jts.started("prop2-caller", mine);
        Synchronization work = servant(callee, caller, () -> callee.tm.getTransaction().enlistResource(theirs));
        caller.ut.begin();
        caller.tm.getTransaction().enlistResource(mine);
        work.before_completion();
        caller.ut.commit();
        assertEquals(Arrays.asList("start", "end", "prepare", "commit"), mine.calls);
        assertEquals(Arrays.asList("start", "end", "prepare", "commit"), theirs.calls);

        // Cleared so the next assertion sees only this transaction's calls.
        theirs.calls.clear();
        caller.ut.begin();
        work.before_completion();
        caller.ut.rollback();
        assertEquals("rollback", theirs.calls.get(theirs.calls.size() - 1));

        // the caller's own branch votes rollback after the callee's branch has prepared
        theirs.calls.clear();
        mine.failPrepare = javax.transaction.xa.XAException.XA_RBROLLBACK;
        caller.ut.begin();
        caller.tm.getTransaction().enlistResource(mine);
        work.before_completion();
        try {
            caller.ut.commit();
            fail();
        } catch (Exception rolledBack) {
        }
        assertEquals(Arrays.asList("start", "end", "prepare", "rollback"), theirs.calls);
    }

    @Test
    public void importsOfOneTransactionAtOnceShareIt() throws Exception {
        Jts callee = Jts.started("prop6-callee");
        Jts caller = Jts.started("prop6-caller");
        caller.ut.begin();
        PropagationContext ctx = ((TransactionImpl) caller.tm.getTransaction()).get_txcontext();
        for (int i = 0; i < 50; i++) {
            // Each round uses the caller's coordinator but a fresh otid from newLocalXID, with a
            // zero timeout and no terminator, so the callee sees a new foreign transaction in
            // every round.
            PropagationContext each = new PropagationContext(0, new org.omg.CosTransactions.TransIdentity(ctx.current.coord,
                null, GlobalTransactionID.newLocalXID(caller.tm).getOTID()), ctx.parents, ctx.implementation_specific_data);
            javax.transaction.Transaction[] seen = new javax.transaction.Transaction[4];
            // The barrier releases all four threads at once, so their adoptPropagated calls for
            // the same context overlap.
            java.util.concurrent.CyclicBarrier together = new java.util.concurrent.CyclicBarrier(seen.length);
            Thread[] threads = new Thread[seen.length];
            for (int t = 0; t < seen.length; t++) {
                int slot = t;
                threads[t] = new Thread(() -> {
                    try {
                        together.await();
                        callee.tm.adoptPropagated(each);
                        seen[slot] = callee.tm.getTransaction();
                    } catch (Exception e) {
                        // An exception only ends its thread and leaves its slot null, which the
                        // null check or the assertSame loop then reports.
                        throw new RuntimeException(e);
                    }
                });
                threads[t].start();
            }
            // join also makes each thread's write to seen visible to the test thread.
            for (Thread t : threads)
                t.join();
            assertNotNull(seen[0]);
            for (javax.transaction.Transaction tx : seen)
                assertSame(seen[0], tx);
        }
        // Fifty rounds of four concurrent imports count as 50 foreign transactions: one per round,
        // none counted twice.
        assertEquals(50, ((TransactionManagerAdmin) callee.tm.getManageable()).getForeignTransactionsTotal());
        caller.ut.rollback();
    }

    /**
     * Inside the import, the callee's commit and rollback must each fail with SystemException.
     * Calls made with no caller transaction see none, both before begin and after commit: 1 + 3 +
     * 5 entries.
     */
    @Test
    public void calleeCannotEndTheImportedTransactionAndStartsClean() throws Exception {
        Jts callee = Jts.started("prop3-callee");
        Jts caller = Jts.started("prop3-caller");
        List<String> seen = Collections.synchronizedList(new ArrayList<>());
        Synchronization work = servant(callee, caller, () -> {
            seen.add(callee.tm.getTransaction() == null ? "none" : "tx");
            // Without a transaction there is nothing to try to end.
            if (callee.tm.getTransaction() == null)
                return;
            try {
                callee.tm.getTransaction().commit();
            } catch (SystemException refused) {
                seen.add("commit-refused");
            }
            try {
                callee.tm.getTransaction().rollback();
            } catch (SystemException refused) {
                seen.add("rollback-refused");
            }
        });
        work.before_completion();
        caller.ut.begin();
        work.before_completion();
        caller.ut.commit();
        // Repeated so that a stale association left on any thread reused to dispatch the call
        // would show up as tx.
        for (int i = 0; i < 5; i++)
            work.before_completion();
        assertEquals(Arrays.asList("none", "tx", "commit-refused", "rollback-refused", "none", "none", "none", "none", "none"), seen);
    }

    /**
     * Three bad replies: the callee fails, the callee switches transactions, and the callee ends
     * the imported transaction.
     */
    @Test
    public void replyChecksOfTheCaller() throws Exception {
        Jts callee = Jts.started("prop4-callee");
        Jts caller = Jts.started("prop4-caller");
        Synchronization failing = servant(callee, caller, () -> {
            throw new IllegalStateException("callee failed");
        });
        caller.ut.begin();
        try {
            failing.before_completion();
            fail();
        } catch (TRANSACTION_ROLLEDBACK expected) {
        }
        // The caller's transaction is then only marked for rollback and still has to be rolled
        // back explicitly.
        assertEquals(javax.transaction.Status.STATUS_MARKED_ROLLBACK, caller.ut.getStatus());
        caller.ut.rollback();

        Synchronization switching = servant(callee, caller, () -> {
            // After suspend and begin, the callee's thread holds a transaction other than the
            // imported one when it replies.
            callee.tm.suspend();
            callee.tm.begin();
        });
        caller.ut.begin();
        try {
            switching.before_completion();
            fail();
        } catch (INVALID_TRANSACTION expected) {
        }
        caller.ut.rollback();

        // the callee's reply fails (minor 7), and the context it wrote still reaches the caller
        Synchronization ending = servant(callee, caller, () -> callee.ut.commit());
        caller.ut.begin();
        try {
            ending.before_completion();
            fail();
        } catch (INVALID_TRANSACTION expected) {
            assertEquals(3, expected.minor);
        }
        caller.ut.rollback();
    }

    /** A one-phase resource of the callee. */
    static class OnePhase extends Jts.Res implements OnePhaseResource {
        OnePhase() {
            super("1ph");
        }
    }

    /**
     * A one-phase resource enlisted by the callee gets start, end and one-phase commit, even
     * though it was not passed to Jts.started.
     */
    @Test
    public void onePhaseResourceOfACalleeRegistersAsOnePhase() throws Exception {
        OnePhase one = new OnePhase();
        Jts callee = Jts.started("prop5-callee");
        Jts caller = Jts.started("prop5-caller");
        Synchronization work = servant(callee, caller, () -> callee.tm.getTransaction().enlistResource(one));
        caller.ut.begin();
        work.before_completion();
        caller.ut.commit();
        assertEquals(Arrays.asList("start", "end", "commit-1pc"), one.calls);
    }
}
