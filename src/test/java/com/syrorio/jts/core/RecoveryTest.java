/*
 * Crashes a service's commit at chosen points through its failure controller, then builds a new
 * service on the same log directory to check recovery. Recovery should finish logged commits and
 * roll back prepared branches that have no commit decision. It should also delete logs with
 * nothing pending, report failed resource scans, retry unreachable remote resources, hand stuck
 * transactions to manual recovery, and follow a superior's outcome. A restarted service reuses the
 * crashed one's service id and directory and maps the same Res objects, so prepared xids and call
 * lists carry over. Remote participants are CORBA Resources served by another service's ORB.
 */
package com.syrorio.jts.core;

import static org.junit.Assert.*;

import com.syrorio.jts.test.FailureController;
import com.syrorio.jts.util.Log;
import com.syrorio.jts.util.LogException;
import com.syrorio.jts.util.LogRecord;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.transaction.xa.Xid;

import org.omg.CosTransactions.Status;
import org.omg.CosTransactions.otid_t;

import org.junit.Test;

public class RecoveryTest {
    /** Crashes the manager at one commit point: the commit is abandoned there. */
    static void crashAt(Jts jts, int point) {
        // The controller is called at each numbered point; throwing there unwinds commit and
        // leaves the log and resources as a crash at that point would.
        jts.tm.registerFailureController((p, key, obj) -> {
            if (p == point)
                throw new IllegalStateException("crash at " + point);
        });
    }

    /** Runs a two-phase commit of the resources that crashes at the point. */
    static void crashedCommit(Jts jts, int point, Jts.Res... resources) throws Exception {
        crashAt(jts, point);
        jts.tm.begin();
        for (Jts.Res r : resources)
            jts.tm.getTransaction().enlistResource(r);
        try {
            jts.tm.commit();
            fail("no crash");
        } catch (IllegalStateException crash) {
        }
        // The abandoned transaction is taken off the thread so the thread can begin another.
        jts.tm.suspend();
    }

    /** Logs two prepare records of one transaction, as several branches would, then its done record. */
    static void logTwicePreparedAndDone(Jts jts) throws Exception {
        GlobalTransactionID xid = GlobalTransactionID.newLocalXID(jts.tm);
        // The ROOT_PREPARED record holds the xid and then an int, here 0. Inserting it twice is
        // like two branches each logging a prepare, and the done record then closes the
        // transaction.
        LogRecord prepared = new LogRecord(LogRecord.TYPE_ROOT_PREPARED);
        xid.output(prepared);
        prepared.writeInt(0);
        jts.tm.logInsert(prepared, true);
        jts.tm.logInsert(prepared, true);
        jts.tm.logXidDone(xid, true);
    }

    @Test
    public void warmStartCommitsPreparedTransactions() throws Exception {
        Jts.Res a = new Jts.Res("rm1"), b = new Jts.Res("rm2");
        Jts crashed = Jts.started("rec-warm", a, b);
        // The crash comes after both resources have prepared and before either commits.
        crashedCommit(crashed, FailureController.FAILURE_COMMIT_2PH_COMMIT_BEFORE, a, b);
        File oldLog = LocalTransactionTest.logOf(crashed);

        Jts restarted = new Jts("rec-warm", crashed.logDir);
        CountDownLatch done = new CountDownLatch(1);
        // The latch counts down when recovery ends; by then each resource's calls must end in a
        // two-phase commit that the test never asked for.
        restarted.tm.recover(new Jts.Mapper(a, b), false, done::countDown);
        assertTrue(done.await(20, TimeUnit.SECONDS));
        assertEquals(Arrays.asList("start", "end", "prepare", "commit"), a.calls);
        assertEquals(Arrays.asList("start", "end", "prepare", "commit"), b.calls);
        // The crashed service's log is deleted once nothing in it is pending, and the restarted
        // manager can begin and commit.
        assertFalse(oldLog.exists());
        restarted.tm.begin();
        restarted.tm.commit();
    }

    @Test
    public void logOfATransactionPreparedTwiceGoesOnceItIsDone() throws Exception {
        Jts crashed = Jts.started("rec-twice");
        logTwicePreparedAndDone(crashed);
        File oldLog = LocalTransactionTest.logOf(crashed);
        // With the done record written after the prepare records nothing is pending, so starting
        // the new service deletes the old log.
        new Jts("rec-twice", crashed.logDir).start(null);
        assertFalse(oldLog.exists());
    }

    @Test
    public void idsOfOtherLengthsReadBackAsWritten() throws Exception {
        // The tids are 30 and 90 bytes long, holding the values 1, 2, 3 and on, so the short one
        // equals the first 30 bytes of the long one; both use format id 7, with branch qualifier
        // lengths 10 and 40.
        byte[] shortTid = new byte[30], longTid = new byte[90];
        for (int i = 0; i < longTid.length; i++)
            longTid[i] = (byte) (i + 1);
        System.arraycopy(longTid, 0, shortTid, 0, shortTid.length);
        GlobalTransactionID[] ids = { GlobalTransactionID.fromOTID(new otid_t(7, 10, shortTid)),
                                      GlobalTransactionID.fromOTID(new otid_t(7, 40, longTid)) };
        LogRecord rec = new LogRecord(LogRecord.TYPE_XID_DONE);
        for (GlobalTransactionID id : ids)
            id.output(rec);
        // reset rewinds the record so it can be read from the start; both ids written into one
        // record must read back equal and in order.
        rec.reset();
        for (GlobalTransactionID id : ids)
            assertEquals(id, GlobalTransactionID.newLocalXID(rec));
    }

    @Test
    public void failedScanOfAResourceIsReported() throws Exception {
        Jts.Res a = new Jts.Res("rm1"), b = new Jts.Res("rm2");
        Jts first = Jts.started("rec-scan", a, b);
        first.tm.begin();
        first.tm.getTransaction().enlistResource(a);
        first.tm.getTransaction().enlistResource(b);
        first.tm.commit();
        // An rm1 whose scan fails with XAER_RMFAIL; the start must still complete, and its error
        // output must name the resource by its toString.
        Jts.Res down = new Jts.Res("rm1") {
            public Xid[] recover(int flag) throws javax.transaction.xa.XAException {
                throw new javax.transaction.xa.XAException(javax.transaction.xa.XAException.XAER_RMFAIL);
            }
        };
        String err = ToolsTest.run(() -> new Jts("rec-scan", first.logDir).start(new Jts.Mapper(down, b)), true);
        assertTrue(err, err.contains("Recovery of XA resource " + down + " failed"));
    }

    @Test
    public void preparedBranchOfARolledBackVoteIsRolledBackAfterACrash() throws Exception {
        Jts.Res a = new Jts.Res("rm1"), b = new Jts.Res("rm2");
        // rm1 votes to roll back while rm2 prepares, and the crash at the rollback point leaves
        // rm2 prepared, as the size check shows.
        a.failPrepare = javax.transaction.xa.XAException.XA_RBROLLBACK;
        Jts crashed = Jts.started("rec-voted-rollback", a, b);
        crashedCommit(crashed, FailureController.FAILURE_COMMIT_2PH_ROLLBACK, a, b);
        assertEquals(1, b.prepared.size());

        // Recovery finds rm2's prepared xid with no commit decision and rolls it back.
        new Jts("rec-voted-rollback", crashed.logDir).start(new Jts.Mapper(a, b));
        assertEquals(Arrays.asList("start", "end", "prepare", "rollback"), b.calls);
    }

    @Test
    public void preparedXidsWithoutLogAreRolledBackOnlyForThisInstance() throws Exception {
        Jts.Res a = new Jts.Res("rm1"), b = new Jts.Res("rm2");
        Jts other = Jts.started("rec-xa-other", a, b);
        // The first service crashes before logging that its branches are prepared, so its xid
        // stays in rm1's prepared list.
        crashedCommit(other, FailureController.FAILURE_COMMIT_2PH_LOG_PREPARED, a, b);
        Xid othersXid = a.prepared.get(0);
        Jts crashed = Jts.started("rec-xa", a, b);
        crashedCommit(crashed, FailureController.FAILURE_COMMIT_2PH_LOG_PREPARED, a, b);
        // Clearing the calls leaves only what recovery does.
        a.calls.clear();

        new Jts("rec-xa", crashed.logDir).start(new Jts.Mapper(a, b));
        // Recovery rolls back only the unlogged xid of its own service: rm1 sees a single
        // rollback, and the other service's xid stays prepared.
        assertEquals(Arrays.asList("rollback"), a.calls);
        assertEquals(Arrays.asList(othersXid), a.prepared);
    }

    @Test
    public void coldStartRemovesOnlyThisServicesLogs() throws Exception {
        Jts.Res a = new Jts.Res("rm1"), b = new Jts.Res("rm2");
        File dir = Files.createTempDirectory("jts").toFile();
        // Two services with different ids share one directory, each with a log of its own.
        Jts neighbour = new Jts("rec-cold-other", dir).start(new Jts.Mapper(a, b));
        File neighbourLog = LocalTransactionTest.logOf(neighbour);
        Jts crashed = new Jts("rec-cold", dir).start(new Jts.Mapper(a, b));
        crashedCommit(crashed, FailureController.FAILURE_COMMIT_2PH_COMMIT_BEFORE, a, b);
        crashed.tm.logFlush();
        // The crashed service's log is whichever of the two files is not the neighbour's.
        File crashedLog = new File(dir, dir.list()[0].equals(neighbourLog.getName()) ? dir.list()[1] : dir.list()[0]);
        assertEquals(1, ToolsTest.lines(LocalTransactionTest.dump(crashedLog), "ROOT"));
        a.calls.clear();

        Jts restarted = new Jts("rec-cold", dir);
        // Passing true gives a cold start: no resource is called, no transaction is left for
        // recovery, the neighbour's log stays, and the crashed log keeps its file but loses its
        // ROOT record.
        restarted.tm.recover(new Jts.Mapper(a, b), true, null);
        restarted.tm.logFlush();
        assertFalse(restarted.tm.getRecoveryTransactions().hasMoreElements());
        assertEquals(Arrays.asList(), a.calls);
        assertTrue(neighbourLog.exists());
        assertEquals(2, dir.list().length);
        assertEquals(0, ToolsTest.lines(LocalTransactionTest.dump(crashedLog), "ROOT"));
    }

    @Test
    public void logsWithoutTimestampFailAndEmptyLogsGo() throws Exception {
        Jts first = Jts.started("rec-bad");
        String base = LocalTransactionTest.logOf(first).getName().replace(".000", "");
        // An empty log with the service's base name and number .007 is removed when a service
        // starts.
        File empty = new File(first.logDir, base + ".007");
        new Log(empty, 64 * 1024, false).close();
        new Jts("rec-bad", first.logDir).start(null);
        assertFalse(empty.exists());

        // A .008 log holding only a hand-built done record makes recovery throw LogException.
        Log bad = new Log(new File(first.logDir, base + ".008"), 64 * 1024, false);
        LogRecord done = new LogRecord(LogRecord.TYPE_XID_DONE);
        done.writeInt(1);
        bad.insert(done, true);
        bad.close();
        try {
            new Jts("rec-bad", first.logDir).tm.recover(null, false, null);
            fail();
        } catch (LogException expected) {
        }
    }

    /** A remote Resource of another ORB that can be made unreachable and reachable again. */
    static class Participant {
        final Jts host;
        final org.omg.PortableServer.POA poa;
        final byte[] id;
        final RemoteTest.Res servant = new RemoteTest.Res();

        Participant(Jts host, String name) throws Exception {
            this.host = host;
            org.omg.PortableServer.POA root = host.tm.getRootPOA();
            // User-assigned ids let reachable activate the servant again under the same id, so
            // references made earlier reach it again.
            poa = root.create_POA(name, root.the_POAManager(), new org.omg.CORBA.Policy[] {
                root.create_id_assignment_policy(org.omg.PortableServer.IdAssignmentPolicyValue.USER_ID) });
            id = name.getBytes();
            root.the_POAManager().activate();
            poa.activate_object_with_id(id, servant);
        }

        org.omg.CosTransactions.Resource refIn(Jts user) throws Exception {
            // The reference passes through a string so that the user's ORB holds its own proxy to
            // the host's object.
            return org.omg.CosTransactions.ResourceHelper.narrow(
                user.orb.string_to_object(host.orb.object_to_string(poa.id_to_reference(id))));
        }

        void registerWith(Jts jts) throws Exception {
            // Registers the participant as a remote resource with the coordinator of the user's
            // current transaction.
            jts.current.get_control().get_coordinator().register_resource(refIn(jts));
        }

        void unreachable() throws Exception {
            poa.deactivate_object(id);
            Thread.sleep(200);
        }

        void reachable() throws Exception {
            poa.activate_object_with_id(id, servant);
        }
    }

    /**
     * Polls every 100 ms until the condition holds or the time runs out, then asserts it, so a
     * timeout fails the test.
     */
    static void waitFor(java.util.function.BooleanSupplier condition, int seconds) throws Exception {
        long deadline = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline)
            Thread.sleep(100);
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void unreachableResourceIsRetriedAfterTheDelay() throws Exception {
        Jts.Res local = new Jts.Res("rm1");
        Jts crashed = Jts.started("rec-retry", local);
        Participant p = new Participant(Jts.started("rec-retry-participant"), "r1");
        crashAt(crashed, FailureController.FAILURE_COMMIT_2PH_COMMIT_BEFORE);
        crashed.tm.begin();
        crashed.tm.getTransaction().enlistResource(local);
        p.registerWith(crashed);
        try {
            crashed.tm.commit();
            fail();
        } catch (IllegalStateException crash) {
        }
        p.unreachable();
        File oldLog = LocalTransactionTest.logOf(crashed);

        long restart = System.currentTimeMillis();
        new Jts("rec-retry", crashed.logDir).start(new Jts.Mapper(local));
        // On restart the local resource is committed at once, while the unreachable participant
        // has only been prepared.
        assertEquals("commit", local.calls.get(local.calls.size() - 1));
        assertEquals(Arrays.asList("prepare"), p.servant.calls);
        Thread.sleep(2000); // the first retry, at once, has failed
        p.reachable();
        waitFor(() -> p.servant.calls.contains("commit"), 40);
        // At least 15 seconds must pass between the restart and the commit reaching the
        // participant.
        assertTrue(System.currentTimeMillis() - restart >= 15000); // the retry delay
        // The old log is deleted only after the participant has committed.
        waitFor(() -> !oldLog.exists(), 10);
    }

    @Test
    public void waitingTransactionsAreGivenForManualRecovery() throws Exception {
        // Its commit always throws XAER_RMERR, so a transaction that includes it cannot finish.
        Jts.Res failing = new Jts.Res("rm1") {
            public void commit(Xid xid, boolean onePhase) throws javax.transaction.xa.XAException {
                throw new javax.transaction.xa.XAException(javax.transaction.xa.XAException.XAER_RMERR);
            }
        };
        Jts crashed = Jts.started("rec-manual", failing);
        Jts host = Jts.started("rec-manual-participants");
        Participant p1 = new Participant(host, "m1"), p2 = new Participant(host, "m2");
        crashAt(crashed, FailureController.FAILURE_COMMIT_2PH_COMMIT_BEFORE);
        // Two transactions crash: the first holds the failing resource and m1, and the second
        // holds m2 and m3, which stays reachable.
        for (Participant p : new Participant[] { p1, p2 }) {
            crashed.tm.begin();
            if (p == p1)
                crashed.tm.getTransaction().enlistResource(failing);
            p.registerWith(crashed);
            if (p == p2)
                new Participant(host, "m3").registerWith(crashed);
            try {
                crashed.tm.commit();
                fail();
            } catch (IllegalStateException crash) {
            }
            crashed.tm.suspend();
            p.unreachable();
        }
        File oldLog = LocalTransactionTest.logOf(crashed);

        Jts restarted = new Jts("rec-manual", crashed.logDir).start(new Jts.Mapper(failing));
        java.util.List<com.syrorio.jts.api.admin.RecoveryTransaction> waiting = new java.util.ArrayList<>();
        waitFor(() -> {
            waiting.addAll(java.util.Collections.<com.syrorio.jts.api.admin.RecoveryTransaction>list(restarted.tm.getRecoveryTransactions()));
            return waiting.size() == 2;
        }, 10);
        // Puts the transaction that carries a recovery exception first.
        waiting.sort((x, y) -> x.getRecoverException() == null ? 1 : -1);
        com.syrorio.jts.api.admin.RecoveryTransaction first = waiting.get(0), second = waiting.get(1);
        assertTrue(first.getRecoverException() instanceof javax.transaction.xa.XAException);
        assertEquals(1, first.getXAResources().length);
        // recover gives false while m1 is unreachable; once m1's replay_completion reports
        // Committed, recover succeeds and the XA resources are cleared.
        assertFalse(first.recover());
        p1.reachable();
        assertEquals(Status.StatusCommitted, restarted.tm.getRecoveryCoordinator().replay_completion(p1.refIn(restarted)));
        assertTrue(first.recover());
        assertNull(first.getXAResources());
        // remove drops the second transaction, so m2 is never committed.
        second.remove();
        assertFalse(p2.servant.calls.contains("commit"));
        // A further restart finds nothing pending, so the crashed log is deleted.
        new Jts("rec-manual", crashed.logDir).start(new Jts.Mapper(failing));
        assertFalse(oldLog.exists());
    }

    @Test
    public void preparedImportedTransactionFollowsItsSuperior() throws Exception {
        Jts.Res mine = new Jts.Res("caller-rm"), theirs = new Jts.Res("callee-rm");
        Jts caller = Jts.started("rec-sup-caller", mine);
        Jts callee = Jts.started("rec-sub-callee", theirs);
        // The callee's work enlists theirs in the transaction that arrives with the call from the
        // caller.
        org.omg.CosTransactions.Synchronization work =
            RemoteTest.servant(callee, caller, () -> callee.tm.getTransaction().enlistResource(theirs));
        // The callee crashes after its branch prepares and before commit, so the caller's commit
        // fails and mine is rolled back.
        crashAt(callee, FailureController.FAILURE_COMMIT_2PH_COMMIT_BEFORE);
        caller.ut.begin();
        caller.tm.getTransaction().enlistResource(mine);
        work.before_completion();
        try {
            caller.ut.commit();
        } catch (Exception calleeCrashed) {
        }
        // theirs is left prepared, with no outcome yet.
        assertEquals(Arrays.asList("start", "end", "prepare"), theirs.calls);

        assertEquals("rollback", mine.calls.get(mine.calls.size() - 1));

        // the superior rolled back, and says so
        new Jts("rec-sub-callee", callee.logDir).start(new Jts.Mapper(theirs));
        assertEquals(Arrays.asList("start", "end", "prepare", "rollback"), theirs.calls);
    }
}
