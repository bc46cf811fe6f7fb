/*
 * Tests the transaction manager's administration object, obtained as the manager's manageable
 * object from a started Jts. It checks the counters, the validation in the setters, which settings
 * are written back to the shipped transactions.properties, when a new timeout takes effect, and
 * the defaults and debug flags. Each test starts its service under its own id.
 */
package com.syrorio.jts.core;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

import javax.transaction.Status;
import javax.transaction.Transaction;

import org.junit.Test;

public class AdminTest {
    /**
     * Reloaded from the file on each call, so the result reflects any rewrite the admin has made.
     */
    static Properties shipped() throws Exception {
        Properties p = new Properties();
        try (FileInputStream in = new FileInputStream(new File(ClassLoader.getSystemResource("transactions.properties").toURI()))) {
            p.load(in);
        }
        return p;
    }

    @Test
    public void countersFollowCommitsAndRollbacks() throws Exception {
        Jts jts = Jts.started("admin-1");
        TransactionManagerAdmin admin = (TransactionManagerAdmin) jts.tm.getManageable();
        jts.ut.begin();
        jts.ut.commit();
        jts.ut.begin();
        jts.ut.commit();
        jts.ut.begin();
        jts.ut.rollback();
        // The total counts every begun transaction whatever its end: 2 commits plus 1 rollback
        // give 3.
        assertEquals(3, admin.getTransactionsTotal());
        assertEquals(2, admin.getTransactionsCommitted());
        assertEquals(1, admin.getTransactionsRolledback());
        assertEquals("admin-1", admin.getServiceID());
    }

    @Test
    public void settersValidate() throws Exception {
        TransactionManagerAdmin admin = (TransactionManagerAdmin) Jts.started("admin-2").tm.getManageable();
        // Each pair is a setter key and a text value that the setter must refuse with
        // IllegalArgumentException; fail sits inside the try, so an accepted value stops the test
        // and names the key and value.
        String[][] refused = { { "maxsize", "511" }, { "prealloc", "yes" }, { "flush", "1" }, { "type", "Memory" },
                               { "timeout", "x" }, { "threads", "-1" }, { "retry", "0" } };
        for (String[] r : refused) {
            try {
                switch (r[0]) {
                    case "maxsize": admin.setLogFileMaxSize(r[1]); break;
                    case "prealloc": admin.setLogFilePreAlloc(r[1]); break;
                    case "flush": admin.setLogFlushDone(r[1]); break;
                    case "type": admin.setLogType(r[1]); break;
                    case "timeout": admin.setTransactionTimeout(r[1]); break;
                    case "threads": admin.setRecoveryWorkerThreads(r[1]); break;
                    default: admin.setRecoveryResourceRetryMinutes(r[1]);
                }
                fail(r[0] + " " + r[1]);
            } catch (IllegalArgumentException expected) {
            }
        }
        // 512 is accepted through the numeric setter, while 511 was refused as text above.
        admin.setLogFileMaxSize(512);
        assertEquals(512, admin.getLogFileMaxSize());
        Properties bad = new Properties();
        bad.setProperty("transaction.service.id", "admin-2b");
        // The same limit holds at construction: a maxsize of 100 in the properties makes the
        // manager's constructor throw.
        bad.setProperty("transaction.service.log.file.maxsize", "100");
        try {
            new TransactionManagerImpl(null, bad, new com.syrorio.jbroker.api.transaction.ThreadContext());
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void persistentSettingsRewriteTheSettingsFile() throws Exception {
        Jts jts = Jts.started("admin-3");
        TransactionManagerAdmin admin = (TransactionManagerAdmin) jts.tm.getManageable();
        String before = shipped().getProperty("transaction.service.log.flush.done");
        // The flush setting is persistent: flipping it rewrites the file, and putting the old text
        // back afterwards leaves the shipped file as it began.
        admin.setLogFlushDone(!Boolean.parseBoolean(before));
        assertEquals(String.valueOf(!Boolean.parseBoolean(before)), shipped().getProperty("transaction.service.log.flush.done"));
        admin.setLogFlushDone(before);
        admin.setRecoveryWorkerThreads(7);
        // Worker threads are not written to the file, so the shipped value is not 7.
        assertNotEquals("7", shipped().getProperty("transaction.service.recovery.worker.threads"));
    }

    @Test
    public void timeoutAppliesToTheNextTransaction() throws Exception {
        Jts jts = Jts.started("admin-4");
        TransactionManagerAdmin admin = (TransactionManagerAdmin) jts.tm.getManageable();
        String before = shipped().getProperty("transaction.service.transaction.timeout");
        // A one-second timeout is set on the admin and used by the begin that follows in another
        // thread; the previous text is restored once that transaction exists.
        admin.setTransactionTimeout(1);
        Transaction[] tx = new Transaction[1];
        Thread t = new Thread(() -> {
            try {
                // The transaction is begun and suspended in its own thread, so the test thread
                // holds only the Transaction, which rolls back when its timeout ends it.
                jts.tm.begin();
                tx[0] = jts.tm.suspend();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        t.start();
        t.join();
        admin.setTransactionTimeout(before);
        // Polls every 100 ms, for up to 10 seconds, for the timeout to roll the transaction back.
        long deadline = System.currentTimeMillis() + 10000;
        while (tx[0].getStatus() != Status.STATUS_ROLLEDBACK && System.currentTimeMillis() < deadline)
            Thread.sleep(100);
        assertEquals(Status.STATUS_ROLLEDBACK, tx[0].getStatus());
    }

    @Test
    public void adminWithoutPropertiesGivesDefaultsAndKnowsTheLogTypes() {
        // With no properties the admin reports a 60-second timeout, and log types 1 to 3 map to
        // names and back to the same numbers.
        TransactionManagerAdmin admin = new TransactionManagerAdmin(null, null, null, "admin-6");
        assertEquals(60, admin.getTransactionTimeout());
        for (int type = 1; type <= 3; type++)
            assertEquals(type, admin.logTypeOfName(admin.logTypeName(type)));
    }

    @Test
    public void debugModesSwitchTheFlags() {
        TransactionManagerAdmin admin = new TransactionManagerAdmin(null, null, new Properties(), "admin-5");
        // Of "WQ" only W is kept, and it turns TransactionImpl's warning flag on; null clears both
        // the modes and the flag.
        admin.setDebugModes("WQ");
        assertEquals("W", admin.getDebugModes());
        assertTrue(TransactionImpl._warning);
        admin.setDebugModes(null);
        assertFalse(TransactionImpl._warning);
        assertNull(admin.getDebugModes());
    }
}
