// Stand-in for the host ORB (com.syrorio.jbroker), which no registry serves: the
// transaction service interface that the ORB loads and calls on every request and reply.
package com.syrorio.jbroker.api.transaction;

import java.util.Properties;

import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

public interface TransactionService {
    void initialize(org.omg.CORBA.ORB orb, ThreadContext threadContext, Properties props);

    void sendingRequest(int callId, OutputStream stream);

    void receivedReply(int callId, InputStream stream, Exception ex);

    void receivedRequest(int callId, InputStream stream);

    void sendingReply(int callId, OutputStream stream);
}
