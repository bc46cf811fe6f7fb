/*
 * Commits transactions until the service replaces its full first log with the next-numbered file
 * and deletes the first. Then every remaining log file is read to its end. A separate test checks
 * that the maximum LSN compares above an ordinary LSN.
 */
package com.syrorio.jts.core;

import static org.junit.Assert.*;

import java.io.File;
import java.util.Arrays;

import com.syrorio.jts.util.Log;
import com.syrorio.jts.util.LogLSN;

import org.junit.Test;

public class LogFileTest {
    @Test
    public void fullLogIsReplacedAndTheOldOneDeleted() throws Exception {
        Jts.Res a = new Jts.Res("rm1"), b = new Jts.Res("rm2");
        Jts jts = Jts.started("log-full", a, b);
        File first = jts.logDir.listFiles()[0];
        // The first log of a new service ends in .000 after sixteen lowercase letters or digits;
        // the replacement must end in .001.
        assertTrue(first.getName(), first.getName().matches("JBKRJTS_[a-z0-9]{16}\\.000"));
        // The log being replaced holds a transaction that was prepared twice, alongside the
        // ordinary commits.
        RecoveryTest.logTwicePreparedAndDone(jts);
        // commits fill the log, then go on while the LogMonitor reads the old log
        long deadline = System.currentTimeMillis() + 60000;
        // Stops when the first file is gone, or after a minute at most.
        while (first.exists() && System.currentTimeMillis() < deadline) {
            jts.tm.begin();
            jts.tm.getTransaction().enlistResource(a);
            jts.tm.getTransaction().enlistResource(b);
            jts.tm.commit();
        }
        assertTrue(new File(jts.logDir, first.getName().replace(".000", ".001")).exists());
        assertFalse(Arrays.toString(jts.logDir.list()), first.exists());
        synchronized (jts.tm) {
            jts.tm.logFlush();
            for (File f : jts.logDir.listFiles()) {
                // Each file is opened with its full length and read record by record to the end.
                Log log = new Log(f, f.length());
                while (log.readRecord() != null) // a wrong digest throws
                    ;
                log.close();
            }
        }
    }

    @Test
    public void maximumLsnSortsAfterEveryOther() {
        LogLSN lsn = new LogLSN(1, 100);
        // MAX_LSN compares greater than LSN (1, 100) from both sides.
        assertTrue(lsn.lessThan(LogLSN.MAX_LSN));
        assertTrue(LogLSN.MAX_LSN.greaterThan(lsn));
    }
}
