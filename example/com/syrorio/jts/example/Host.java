package com.syrorio.jts.example;

import com.syrorio.jbroker.api.transaction.ThreadContext;
import com.syrorio.jbroker.api.transaction.TransactionService;
import com.syrorio.jbroker.orb.ORB;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Properties;

/**
 * A short host for the transaction services: it does the host ORB's part. It makes the ORB and a
 * ThreadContext, creates the server or client transaction service, initializes it with
 * transactions.properties, installs it in the ORB and runs the ORB until it is stopped.
 *
 * Usage: Host server|client [ORB arguments such as -ORBInitRef TransactionFactory=...]
 */
public class Host {
    public static void main(String[] args) throws Exception {
        if (args.length == 0 || !(args[0].equals("server") || args[0].equals("client"))) {
            System.err.println("Usage: Host server|client [ORB arguments]");
            System.exit(2);
        }
        Properties props = new Properties();
        try (InputStream in = ClassLoader.getSystemResourceAsStream("transactions.properties")) {
            props.load(in);
        }
        ORB orb = (ORB) org.omg.CORBA.ORB.init(Arrays.copyOfRange(args, 1, args.length), props);
        ThreadContext threadContext = new ThreadContext();
        TransactionService service = args[0].equals("server")
            ? new com.syrorio.jts.api.TransactionService()
            : new com.syrorio.jts.client.TransactionService(props);
        try {
            service.initialize(orb, threadContext, props);
        } catch (RuntimeException e) {
            System.err.println("The " + args[0] + " transaction service did not start: " + e);
            orb.destroy();
            System.exit(1);
        }
        orb.setTransactionService(service, threadContext);
        System.out.println("The " + args[0] + " transaction service runs.");
        orb.run();
    }
}
