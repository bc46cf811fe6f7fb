/*
 * Runs local transactions through the JTA UserTransaction and TransactionManager of a started
 * service and checks the XA calls recorded on the resources. It covers a one-phase commit for one
 * resource, a logged two-phase commit for two, rollback after a failed prepare or a rollback-only
 * mark, read-only votes, branch join and resume, one-phase resources, synchronizations and
 * timeouts. It also tests the TimerManager alone, and a commit that runs while another thread
 * builds the transaction's control. dump and logOf let a test search the text of a service's log.
 */
package com.syrorio.jts.core;

import static org.junit.Assert.*;

import com.syrorio.jts.api.OnePhaseResource;
import com.syrorio.jts.util.LogViewer;
import com.syrorio.jts.util.TimerEventHandler;
import com.syrorio.jts.util.TimerManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.Synchronization;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import org.junit.Test;

public class LocalTransactionTest {
    static String dump(File log) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // LogViewer prints the log into the in-memory stream, and the tests then search that text
        // for record names.
        LogViewer.viewFile(log, 0, new PrintStream(out, true));
        return out.toString();
    }

    static File logOf(Jts jts) {
        // Assumes a single log file, as there is just after a service starts in its own temporary
        // directory.
        return jts.logDir.listFiles()[0];
    }

    @Test
    public void userTransactionCommitsOneResourceInOnePhase() throws Exception {
        Jts jts = Jts.started("local-1");
        Jts.Res res = new Jts.Res("rm1");
        jts.ut.begin();
        assertEquals(Status.STATUS_ACTIVE, jts.ut.getStatus());
        // enlistResource returns true when the resource was taken into the transaction.
        assertTrue(jts.tm.getTransaction().enlistResource(res));
        jts.ut.commit();
        assertEquals(Status.STATUS_NO_TRANSACTION, jts.ut.getStatus());
        // A single resource needs no vote, so prepare is skipped and commit is called with
        // onePhase true.
        assertEquals(Arrays.asList("start", "end", "commit-1pc"), res.calls);
    }

    @Test
    public void rollbackSuspendAndResume() throws Exception {
        Jts jts = Jts.started("local-rb");
        Jts.Res res = new Jts.Res("rm1");
        jts.tm.begin();
        Transaction tx = jts.tm.getTransaction();
        tx.enlistResource(res);
        // suspend hands back the same Transaction object and leaves the thread without one until
        // resume.
        assertSame(tx, jts.tm.suspend());
        assertNull(jts.tm.getTransaction());
        jts.tm.resume(tx);
        // ut acts on the transaction resumed through tm, so both front ends see the same thread
        // association.
        jts.ut.rollback();
        assertEquals(Status.STATUS_NO_TRANSACTION, jts.tm.getStatus());
        assertEquals(Arrays.asList("start", "end", "rollback"), res.calls);
    }

    @Test
    public void commitOfARollbackOnlyTransactionRollsItBack() throws Exception {
        Jts jts = Jts.started("local-ro");
        Jts.Res res = new Jts.Res("rm1");
        jts.ut.begin();
        jts.tm.getTransaction().enlistResource(res);
        jts.ut.setRollbackOnly();
        assertEquals(Status.STATUS_MARKED_ROLLBACK, jts.ut.getStatus());
        try {
            // Committing a marked transaction rolls it back and reports this with
            // RollbackException; afterwards the thread has no transaction.
            jts.ut.commit();
            fail();
        } catch (RollbackException expected) {
        }
        assertEquals(Status.STATUS_NO_TRANSACTION, jts.ut.getStatus());
        assertEquals(Arrays.asList("start", "end", "rollback"), res.calls);
    }

    @Test
    public void beginAndCommitRules() throws Exception {
        // Built without start, so the manager has not recovered yet and begin must fail.
        Jts jts = new Jts("local-rules", java.nio.file.Files.createTempDirectory("jts").toFile());
        try {
            jts.tm.begin();
            fail("begin before recover");
        } catch (SystemException expected) {
        }
        // A null mapper is used because there are no resources to recover.
        jts.start(null);
        try {
            // A commit with no transaction gives IllegalStateException, and a nested begin gives
            // NotSupportedException.
            jts.ut.commit();
            fail();
        } catch (IllegalStateException expected) {
        }
        jts.ut.begin();
        try {
            jts.ut.begin();
            fail();
        } catch (NotSupportedException expected) {
        }
        jts.ut.rollback();
        try {
            // A negative timeout is refused with SystemException, and resuming null is refused as
            // an invalid transaction.
            jts.ut.setTransactionTimeout(-1);
            fail();
        } catch (SystemException expected) {
        }
        try {
            jts.tm.resume(null);
            fail();
        } catch (javax.transaction.InvalidTransactionException expected) {
        }
    }

    @Test
    public void twoResourcesCommitInTwoPhasesAndAreLogged() throws Exception {
        Jts.Res a = new Jts.Res("rm1"), b = new Jts.Res("rm2");
        Jts jts = Jts.started("local-2", a, b);
        jts.tm.begin();
        jts.tm.getTransaction().enlistResource(a);
        jts.tm.getTransaction().enlistResource(b);
        // Two resources of different RMs must vote, so each is prepared and then committed with
        // onePhase false.
        jts.tm.commit();
        assertEquals(Arrays.asList("start", "end", "prepare", "commit"), a.calls);
        assertEquals(Arrays.asList("start", "end", "prepare", "commit"), b.calls);
        // The log is flushed first so the records are in the file when it is read; the dump must
        // hold a ROOT and a DONE record.
        jts.tm.logFlush();
        String dump = dump(logOf(jts));
        assertTrue(dump, dump.contains(" ROOT ") && dump.contains(" DONE "));
    }

    @Test
    public void failedPrepareRollsEveryBranchBack() throws Exception {
        Jts.Res a = new Jts.Res("rm1"), b = new Jts.Res("rm2");
        // rm2 throws XA_RBROLLBACK from prepare, which is a vote to roll back.
        b.failPrepare = XAException.XA_RBROLLBACK;
        Jts jts = Jts.started("local-pf", a, b);
        jts.tm.begin();
        jts.tm.getTransaction().enlistResource(a);
        jts.tm.getTransaction().enlistResource(b);
        try {
            jts.tm.commit();
            fail();
        } catch (Exception expected) {
        }
        // Whether or not rm1 was prepared before rm2 failed, its last call must be rollback, and
        // no branch may be committed.
        assertEquals("rollback", a.calls.get(a.calls.size() - 1));
        assertFalse(a.calls.contains("commit"));
        assertFalse(b.calls.contains("commit"));
    }

    @Test
    public void readOnlyVoteSkipsCommit() throws Exception {
        Jts.Res a = new Jts.Res("rm1"), b = new Jts.Res("rm2");
        // A read-only vote leaves rm1 nothing to commit, so it gets no commit, while rm2 still
        // gets a two-phase commit.
        a.vote = XAResource.XA_RDONLY;
        Jts jts = Jts.started("local-rdonly", a, b);
        jts.tm.begin();
        jts.tm.getTransaction().enlistResource(a);
        jts.tm.getTransaction().enlistResource(b);
        jts.tm.commit();
        assertEquals(Arrays.asList("start", "end", "prepare"), a.calls);
        assertEquals(Arrays.asList("start", "end", "prepare", "commit"), b.calls);
    }

    @Test
    public void suspendedBranchResumesAndSameRmJoins() throws Exception {
        Jts.Res a = new Jts.Res("rm1"), a2 = new Jts.Res("rm1");
        Jts jts = Jts.started("local-join", a);
        jts.tm.begin();
        Transaction tx = jts.tm.getTransaction();
        tx.enlistResource(a);
        // TMSUSPEND ends the branch for now, so the next enlist of the same resource must resume
        // it with TMRESUME rather than start a new branch.
        tx.delistResource(a, XAResource.TMSUSPEND);
        tx.enlistResource(a);
        // a2 is a different object of the same RM by isSameRM, so it must join a's branch with
        // TMJOIN.
        tx.enlistResource(a2);
        jts.tm.commit();
        assertEquals(Arrays.asList("start", "end-suspend", "start-resume"), a.calls.subList(0, 3));
        assertEquals("start-join", a2.calls.get(0));
    }

    /** A one-phase resource; what it is called is added to the shared list. */
    static class OnePhase extends Jts.Res implements OnePhaseResource {
        final List<String> order;

        OnePhase(List<String> order) {
            // Its RM name, 1ph, matches no Res in these tests, so it never joins an XA branch.
            super("1ph");
            this.order = order;
        }

        public void commit(Xid xid, boolean onePhase) throws XAException {
            // 1ph-commit is added only after the Res bookkeeping succeeds, so a commit that throws
            // leaves no trace in order.
            super.commit(xid, onePhase);
            order.add("1ph-commit");
        }
    }

    @Test
    public void onePhaseResourceCommitsLastAndOnlyOneIsTaken() throws Exception {
        List<String> order = new ArrayList<>();
        // An rm1 resource that adds its prepare and commit to the same order list as the one-phase
        // resource.
        Jts.Res a = new Jts.Res("rm1") {
            public int prepare(Xid xid) throws XAException {
                order.add("xa-prepare");
                return super.prepare(xid);
            }

            public void commit(Xid xid, boolean onePhase) throws XAException {
                super.commit(xid, onePhase);
                order.add("xa-commit");
            }
        };
        OnePhase one = new OnePhase(order);
        Jts jts = Jts.started("local-1ph", a);
        jts.tm.begin();
        Transaction tx = jts.tm.getTransaction();
        tx.enlistResource(one);
        tx.enlistResource(a);
        try {
            // A second one-phase resource in the same transaction is refused with
            // IllegalStateException.
            tx.enlistResource(new OnePhase(order));
            fail();
        } catch (IllegalStateException expected) {
        }
        jts.tm.commit();
        // Expected order: the XA branch votes, the one-phase resource commits, and only then is
        // the XA branch committed.
        assertEquals(Arrays.asList("xa-prepare", "1ph-commit", "xa-commit"), order);
    }

    @Test
    public void onePhaseResourceAloneGetsTheTransactionXid() throws Exception {
        OnePhase one = new OnePhase(new ArrayList<>());
        Jts jts = Jts.started("local-1ph-alone");
        jts.tm.begin();
        jts.tm.getTransaction().enlistResource(one);
        jts.tm.commit();
        // With no other resource, the one-phase resource is started, ended and committed in one
        // phase like any single resource.
        assertEquals(Arrays.asList("start", "end", "commit-1pc"), one.calls);
    }

    /**
     * Records before and after-<status>. When markRollback is set, beforeCompletion marks that
     * transaction rollback-only, so the commit in progress rolls back.
     */
    static class Sync implements Synchronization {
        final List<String> calls = new ArrayList<>();
        Transaction markRollback;

        public void beforeCompletion() {
            calls.add("before");
            try {
                if (markRollback != null)
                    markRollback.setRollbackOnly();
            } catch (SystemException e) {
                // beforeCompletion cannot throw a checked exception, so the SystemException is
                // wrapped.
                throw new RuntimeException(e);
            }
        }

        public void afterCompletion(int status) {
            calls.add("after-" + status);
        }
    }

    @Test
    public void synchronizationsAreCalled() throws Exception {
        Jts jts = Jts.started("local-sync");
        Sync sync = new Sync();
        jts.tm.begin();
        jts.tm.getTransaction().registerSynchronization(sync);
        jts.tm.commit();
        // after receives the JTA status code, so a committed transaction records after-3,
        // STATUS_COMMITTED being 3.
        assertEquals(Arrays.asList("before", "after-" + Status.STATUS_COMMITTED), sync.calls);
    }

    @Test
    public void synchronizationMarkingRollbackOnlyRollsBack() throws Exception {
        Jts.Res res = new Jts.Res("rm1");
        Jts jts = Jts.started("local-sync-rb");
        Sync sync = new Sync();
        jts.tm.begin();
        Transaction tx = jts.tm.getTransaction();
        tx.enlistResource(res);
        sync.markRollback = tx;
        tx.registerSynchronization(sync);
        try {
            // The mark set in beforeCompletion holds: commit throws RollbackException, after
            // records STATUS_ROLLEDBACK (4), and the resource's last call is rollback.
            jts.tm.commit();
            fail();
        } catch (RollbackException expected) {
        }
        assertEquals(Arrays.asList("before", "after-" + Status.STATUS_ROLLEDBACK), sync.calls);
        assertEquals("rollback", res.calls.get(res.calls.size() - 1));
    }

    @Test
    public void timedOutTransactionIsRolledBack() throws Exception {
        Jts.Res res = new Jts.Res("rm1");
        Jts jts = Jts.started("local-timeout");
        TransactionManagerAdmin admin = (TransactionManagerAdmin) jts.tm.getManageable();
        // A timeout of 1 applies to transactions begun after this. The loop below waits up to ten
        // seconds for a rollback that no call from the test makes.
        jts.tm.setTransactionTimeout(1);
        jts.tm.begin();
        Transaction tx = jts.tm.getTransaction();
        tx.enlistResource(res);
        long deadline = System.currentTimeMillis() + 10000;
        while (tx.getStatus() != Status.STATUS_ROLLEDBACK && System.currentTimeMillis() < deadline)
            Thread.sleep(100);
        assertEquals(Status.STATUS_ROLLEDBACK, tx.getStatus());
        assertTrue(res.calls.contains("rollback"));
        // This fresh manager counts exactly one timed-out transaction.
        assertEquals(1, admin.getTransactionsTimedOut());
        try {
            // A transaction that has been rolled back refuses new resources with
            // RollbackException.
            tx.enlistResource(new Jts.Res("rm2"));
            fail();
        } catch (RollbackException expected) {
        }
    }

    @Test
    public void recallingATimerLeavesTheOthersOfTheSameTime() throws Exception {
        // 200 handlers are registered with the same delay, 1000, and with ids 0 to 199, so all of
        // them fall due together.
        TimerManager timers = new TimerManager("test-timers");
        java.util.Set<Object> fired = java.util.concurrent.ConcurrentHashMap.newKeySet();
        TimerEventHandler[] handlers = new TimerEventHandler[200];
        for (int i = 0; i < handlers.length; i++) {
            handlers[i] = new TimerEventHandler() {
                public void handleTimerEvent(Object id) {
                    fired.add(id);
                }
            };
            timers.registerTimer(handlers[i], 1000, i);
        }
        // Every even handler is recalled (0, 2, ... 198), so exactly 100 odd ids may still fire,
        // even though they share that due time.
        for (int i = 0; i < handlers.length; i += 2)
            timers.recallTimer(handlers[i]);
        RecoveryTest.waitFor(() -> fired.size() == handlers.length / 2, 10);
        assertTrue(fired.toString(), fired.stream().allMatch(i -> (Integer) i % 2 == 1));
        // The timer thread is found by the name given to the TimerManager, so the test can check
        // that stopTimer ends it.
        Thread thread = Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("test-timers")).findFirst().get();
        timers.stopTimer();
        thread.join(10000);
        assertFalse(thread.isAlive());
    }

    @Test
    public void controlBuiltWhileTheTransactionCompletesDoesNotBlockIt() throws Exception {
        Jts jts = Jts.started("local-lock");
        jts.tm.begin();
        // Suspending takes the transaction off this thread, so another thread can commit it
        // directly.
        TransactionImpl tx = (TransactionImpl) jts.tm.suspend();
        tx.registerSynchronization(new Synchronization() {
            public void beforeCompletion() {
                // the commit holds the transaction while another thread builds its control
                Thread builder = new Thread(() -> {
                    try {
                        tx.getLocalControl();
                    } catch (SystemException e) {
                        throw new RuntimeException(e);
                    }
                });
                builder.start();
                try {
                    // The wait is bounded to one second, so beforeCompletion returns even if the
                    // builder is still waiting.
                    builder.join(1000);
                } catch (InterruptedException e) {
                }
            }

            public void afterCompletion(int status) {
            }
        });
        Thread committer = new Thread(() -> {
            try {
                tx.commit();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        committer.start();
        // The commit must finish within ten seconds and leave the transaction committed.
        committer.join(10000);
        assertFalse(committer.isAlive());
        assertEquals(Status.STATUS_COMMITTED, tx.getStatus());
    }
}
