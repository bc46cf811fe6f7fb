/*
 * Builds a whole transaction service for tests: an ORB whose run loop turns on its own thread, and
 * a TransactionManagerImpl configured by properties. After recovery it adds the UserTransaction
 * and Current front ends. The ORB is then given this object as its transaction service, and its
 * four request and reply hooks forward to the Current. Res records every XA call in order and
 * keeps the xids it voted OK on. Mapper turns a resource into a handle and back by RM name, so a
 * second service on the same log directory can find the same Res objects during recovery.
 */
package com.syrorio.jts.core;

import com.syrorio.jbroker.api.transaction.ThreadContext;
import com.syrorio.jbroker.orb.ORB;
import com.syrorio.jts.api.XAResourceHandleMapper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

/**
 * Test set-up: a stand-in ORB and a TransactionManagerImpl built as api.TransactionService
 * builds it after the licence check, and a recording XAResource.
 */
class Jts implements com.syrorio.jbroker.api.transaction.TransactionService {
    final ORB orb;
    final ThreadContext threadContext = new ThreadContext();
    final Properties props = new Properties();
    final File logDir;
    TransactionManagerImpl tm;
    TransactionCurrentImpl current;
    UserTransactionImpl ut;

    static ORB newOrb(String... args) {
        Properties p = new Properties();
        // The ORB class property makes ORB.init return that ORB subclass, hence the cast; the
        // server host property pins the ORB to the loopback address.
        p.setProperty("org.omg.CORBA.ORBClass", ORB.class.getName());
        p.setProperty("com.sun.corba.ee.ORBServerHost", "127.0.0.1");
        ORB orb = (ORB) org.omg.CORBA.ORB.init(args, p);
        // run blocks while the ORB serves, so it gets its own thread and the caller can go on
        // using the ORB.
        new Thread(orb::run).start();
        return orb;
    }

    Jts(String serviceId, File logDir) throws Exception {
        // Each service built this way gets a new ORB of its own, so two services in one test, as
        // the recovery tests use, do not share one.
        this(newOrb(), serviceId, logDir);
    }

    Jts(ORB orb, String serviceId, File logDir) {
        this.orb = orb;
        this.logDir = logDir;
        // The manager is built at once from these properties, so they must be set first; start is
        // still needed before any transaction can begin.
        props.setProperty("transaction.service.id", serviceId);
        props.setProperty("transaction.service.log.directory", logDir.getPath());
        props.setProperty("transaction.service.recovery.resource.retry.mins", "1");
        tm = new TransactionManagerImpl(orb, props, threadContext);
    }

    static Jts started(String serviceId, Res... resources) throws Exception {
        // A fresh temporary directory keeps each service's log apart, and the given resources
        // become the mapper that recovery uses.
        Jts jts = new Jts(serviceId, Files.createTempDirectory("jts").toFile());
        jts.start(new Mapper(resources));
        return jts;
    }

    /** What initialize does after the licence check, then the host installs the service. */
    Jts start(XAResourceHandleMapper mapper) throws Exception {
        // Recovery runs first, because a manager that has not recovered refuses begin with
        // SystemException; tests that have nothing to recover pass a null mapper.
        tm.recover(mapper, false, null);
        ut = new UserTransactionImpl(orb, tm);
        // current is set before the service is installed, since every hook below forwards to it.
        current = new TransactionCurrentImpl(orb, tm);
        orb.setTransactionService(this, threadContext);
        return this;
    }

    /**
     * Left empty: the constructor and start already do this setup.
     */
    public void initialize(org.omg.CORBA.ORB orb, ThreadContext tc, Properties p) {
    }

    /**
     * Each hook passes the call id and stream of an outgoing or incoming request or reply straight
     * to the Current.
     */
    public void sendingRequest(int callId, OutputStream stream) {
        current.handle_sendingRequest(callId, stream);
    }

    public void receivedReply(int callId, InputStream stream, Exception ex) {
        current.handle_receivedReply(callId, stream, ex);
    }

    public void receivedRequest(int callId, InputStream stream) {
        current.handle_receivedRequest(callId, stream);
    }

    public void sendingReply(int callId, OutputStream stream) {
        current.handle_sendingReply(callId, stream);
    }

    /** An XAResource that records what is called on it; vote and failures are set by the test. */
    static class Res implements XAResource {
        final List<String> calls = new ArrayList<>();
        final String rm;
        /**
         * vote is what prepare returns; failPrepare, when non-zero, is the XAException code that
         * prepare throws instead.
         */
        int vote = XA_OK;
        int failPrepare;
        /**
         * Holds xids voted XA_OK and not yet committed or rolled back; recover returns them, as a
         * resource manager would after a crash.
         */
        final List<Xid> prepared = new ArrayList<>();

        Res(String rm) {
            this.rm = rm;
        }

        /**
         * Synchronized so that calls arriving from several threads do not corrupt the list.
         */
        synchronized void call(String what) {
            calls.add(what);
        }

        public void start(Xid xid, int flags) throws XAException {
            if (xid == null)
                throw new XAException(XAException.XAER_NOTA);
            // TMJOIN is recorded as start-join and TMRESUME as start-resume; any other flag is
            // recorded as plain start.
            call("start" + (flags == TMJOIN ? "-join" : flags == TMRESUME ? "-resume" : ""));
        }

        public void end(Xid xid, int flags) {
            call("end" + (flags == TMSUSPEND ? "-suspend" : flags == TMFAIL ? "-fail" : ""));
        }

        public int prepare(Xid xid) throws XAException {
            call("prepare");
            if (failPrepare != 0)
                throw new XAException(failPrepare);
            if (vote == XA_OK)
                prepared.add(xid);
            return vote;
        }

        public void commit(Xid xid, boolean onePhase) throws XAException {
            if (xid == null)
                throw new XAException(XAException.XAER_NOTA);
            // A one-phase commit of a branch that was already prepared is a protocol error, so a
            // manager that mixed the phases fails the test.
            if (onePhase && prepared.contains(xid))
                throw new XAException(XAException.XAER_PROTO);
            prepared.remove(xid);
            call(onePhase ? "commit-1pc" : "commit");
        }

        public void rollback(Xid xid) {
            prepared.remove(xid);
            call("rollback");
        }

        public void forget(Xid xid) {
            call("forget");
        }

        public Xid[] recover(int flag) throws XAException {
            return prepared.toArray(new Xid[0]);
        }

        public boolean isSameRM(XAResource other) {
            // Same RM means same rm name, so two Res objects both named rm1 count as one resource
            // manager.
            return other instanceof Res && ((Res) other).rm.equals(rm);
        }

        public int getTransactionTimeout() {
            return 0;
        }

        public boolean setTransactionTimeout(int seconds) {
            return false;
        }
    }

    /** Maps handles to resources by their RM name, as an application's mapper would. */
    static class Mapper implements XAResourceHandleMapper {
        final Map<String, XAResource> byName = new HashMap<>();

        Mapper(Res... resources) {
            for (Res r : resources)
                byName.put(r.rm, r);
        }

        public byte[] toHandle(XAResource xa) {
            // The handle is the bytes of the RM name, so toXAResource finds the resource again by
            // name, or returns null for a name no resource was given for.
            return ((Res) xa).rm.getBytes();
        }

        public XAResource toXAResource(byte[] handle) {
            return byName.get(new String(handle));
        }

        public void release(XAResource xa) {
        }
    }
}
