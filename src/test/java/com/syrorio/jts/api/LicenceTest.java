/*
 * Checks that the server transaction service, started with the service id "licence", refuses to
 * initialize with a message mentioning extend-mp. It also checks that the refusal leaves no
 * transaction manager, no TransactionService name in the INS registry and no TransactionFactory
 * initial reference behind.
 */
package com.syrorio.jts.api;

import static org.junit.Assert.*;

import com.syrorio.jbroker.api.transaction.ThreadContext;
import com.syrorio.jbroker.orb.ORB;

import java.util.Properties;

import org.junit.Test;

public class LicenceTest {
    @Test
    public void initializeIsRefusedAndBindsNothing() throws Exception {
        Properties props = new Properties();
        props.setProperty("org.omg.CORBA.ORBClass", ORB.class.getName());
        props.setProperty("transaction.service.id", "licence");
        ORB orb = (ORB) org.omg.CORBA.ORB.init(new String[0], props);
        TransactionService service = new TransactionService();
        try {
            service.initialize(orb, new ThreadContext(), props);
            fail();
        } catch (RuntimeException refused) {
            // The message is also the assertion's text, so a different refusal shows what it said.
            assertTrue(refused.getMessage(), refused.getMessage().contains("extend-mp"));
        }
        assertNull(service.getTransactionManager());
        assertNull(orb.getAdapterRegistry().getINSAdapter().getRegistry().lookup("TransactionService"));
        assertFalse(orb.getLocalResolver().list().contains("TransactionFactory"));
        orb.destroy();
    }
}
