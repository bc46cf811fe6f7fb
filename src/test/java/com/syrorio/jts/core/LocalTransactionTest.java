package com.syrorio.jts.core;

import static org.junit.Assert.*;

import java.util.Arrays;

import javax.transaction.Status;
import javax.transaction.Transaction;

import org.junit.Test;

public class LocalTransactionTest {
    @Test
    public void userTransactionCommitsOneResourceInOnePhase() throws Exception {
        Jts jts = Jts.started("local-1");
        Jts.Res res = new Jts.Res("rm1");
        jts.ut.begin();
        assertEquals(Status.STATUS_ACTIVE, jts.ut.getStatus());
        Transaction tx = jts.tm.getTransaction();
        assertTrue(tx.enlistResource(res));
        jts.ut.commit();
        assertEquals(Status.STATUS_NO_TRANSACTION, jts.ut.getStatus());
        assertEquals(Arrays.asList("start", "end", "commit-1pc"), res.calls);
    }

    @Test
    public void twoResourcesCommitInTwoPhases() throws Exception {
        Jts.Res a = new Jts.Res("rm1"), b = new Jts.Res("rm2");
        Jts jts = Jts.started("local-2", a, b);
        jts.tm.begin();
        jts.tm.getTransaction().enlistResource(a);
        jts.tm.getTransaction().enlistResource(b);
        jts.tm.commit();
        assertEquals(Arrays.asList("start", "end", "prepare", "commit"), a.calls);
        assertEquals(Arrays.asList("start", "end", "prepare", "commit"), b.calls);
    }
}
