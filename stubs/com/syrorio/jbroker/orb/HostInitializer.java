// Stand-in for the host ORB (com.syrorio.jbroker), which no registry serves: the portable
// interceptors through which the GlassFish ORB does the host's part. Policy types 55 and 56 are
// accepted, object references are made of their IDL type's stub, and an installed transaction
// service gets its hooks with the CosTransactions service context (id 0).
package com.syrorio.jbroker.orb;

import com.syrorio.jbroker.api.transaction.ThreadContext;
import com.syrorio.jbroker.api.transaction.TransactionService;
import com.sun.corba.ee.impl.encoding.EncapsInputStream;
import com.sun.corba.ee.impl.encoding.EncapsOutputStream;
import com.sun.corba.ee.impl.interceptors.ORBInitInfoImpl;
import com.sun.corba.ee.impl.ior.ObjectReferenceFactoryImpl;
import com.sun.corba.ee.impl.misc.ORBUtility;
import com.sun.corba.ee.spi.ior.IORFactories;
import com.sun.corba.ee.spi.legacy.interceptor.IORInfoExt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.Policy;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.IOP.ServiceContext;
import org.omg.PortableInterceptor.ClientRequestInfo;
import org.omg.PortableInterceptor.ClientRequestInterceptor;
import org.omg.PortableInterceptor.IORInfo;
import org.omg.PortableInterceptor.IORInterceptor_3_0;
import org.omg.PortableInterceptor.ObjectReferenceTemplate;
import org.omg.PortableInterceptor.ORBInitInfo;
import org.omg.PortableInterceptor.ORBInitializer;
import org.omg.PortableInterceptor.PolicyFactory;
import org.omg.PortableInterceptor.RequestInfo;
import org.omg.PortableInterceptor.ServerRequestInfo;
import org.omg.PortableInterceptor.ServerRequestInterceptor;

/**
 * Adds the interceptors in post_init, once the ORB exists; each hook then reads the transaction
 * service and thread context that the ORB holds at the time of the call, and does nothing while no
 * service is installed. A request carries the context only if the service wrote more than the one
 * endian byte, whereas every reply carries whatever was written. Only exceptions with an
 * IDL:omg.org/CORBA/ id reach receivedReply as a system exception; others give null. On the
 * server, enterRequest comes before receive_request, and the reply hook calls leaveRequest even if
 * sendingReply throws.
 */
public class HostInitializer extends LocalObject implements ORBInitializer {
    static final int TRANSACTION_SERVICE = 0;

    public void pre_init(ORBInitInfo info) {
        PolicyFactory factory = new HostPolicyFactory();
        info.register_policy_factory(55, factory);
        info.register_policy_factory(56, factory);
    }

    public void post_init(ORBInitInfo info) {
        ORB orb = (ORB) ((ORBInitInfoImpl) info).getORB();
        try {
            info.add_client_request_interceptor(new Client(orb));
            info.add_server_request_interceptor(new Server(orb));
            info.add_ior_interceptor(new TypedReferences());
        } catch (org.omg.PortableInterceptor.ORBInitInfoPackage.DuplicateName e) {
            throw new IllegalStateException(e);
        }
    }

    static class HostPolicyFactory extends LocalObject implements PolicyFactory {
        public Policy create_policy(int type, Any value) {
            return new HostPolicy(type);
        }
    }

    static class HostPolicy extends LocalObject implements Policy {
        private final int _type;

        HostPolicy(int type) {
            _type = type;
        }

        public int policy_type() {
            return _type;
        }

        public Policy copy() {
            return this;
        }

        public void destroy() {
        }
    }

    /** Makes every reference of a POA a stub of its repository id's IDL type. */
    static class TypedReferences extends LocalObject implements IORInterceptor_3_0 {
        public void components_established(IORInfo info) {
            com.sun.corba.ee.spi.orb.ORB orb = ((IORInfoExt) info).getObjectAdapter().getORB();
            info.current_factory(new TypedFactory(orb, IORFactories.getIORTemplateList(info.current_factory())));
        }

        public void establish_components(IORInfo info) {
        }

        public void adapter_manager_state_changed(int id, short state) {
        }

        public void adapter_state_changed(ObjectReferenceTemplate[] templates, short state) {
        }

        public String name() {
            return "TypedReferences";
        }

        public void destroy() {
        }
    }

    static class TypedFactory extends ObjectReferenceFactoryImpl {
        TypedFactory(com.sun.corba.ee.spi.orb.ORB orb, com.sun.corba.ee.spi.ior.IORTemplateList templates) {
            super(orb, templates);
        }

        public org.omg.CORBA.Object make_object(String repositoryId, byte[] id) {
            ObjectImpl ref = (ObjectImpl) super.make_object(repositoryId, id);
            try {
                ObjectImpl stub = (ObjectImpl) Class.forName(stubClassName(repositoryId)).getDeclaredConstructor().newInstance();
                stub._set_delegate(ref._get_delegate());
                return stub;
            } catch (ReflectiveOperationException | RuntimeException e) {
                return ref;
            }
        }

        /** IDL:omg.org/CosTransactions/Control:1.0 gives org.omg.CosTransactions._ControlStub. */
        static String stubClassName(String repositoryId) {
            String path = repositoryId.substring(repositoryId.indexOf(':') + 1, repositoryId.lastIndexOf(':'));
            String[] parts = path.split("/");
            List<String> packages = new ArrayList<>(Arrays.asList(parts[0].split("\\.")));
            Collections.reverse(packages);
            packages.addAll(Arrays.asList(parts).subList(1, parts.length - 1));
            return String.join(".", packages) + "._" + parts[parts.length - 1] + "Stub";
        }
    }

    abstract static class Hooks extends LocalObject {
        final ORB _orb;

        Hooks(ORB orb) {
            _orb = orb;
        }

        EncapsOutputStream output() {
            EncapsOutputStream out = new EncapsOutputStream(_orb);
            out.putEndian();
            return out;
        }

        EncapsInputStream input(RequestInfo ri, boolean reply) {
            ServiceContext sc;
            try {
                sc = reply ? ((ClientRequestInfo) ri).get_reply_service_context(TRANSACTION_SERVICE)
                           : ((ServerRequestInfo) ri).get_request_service_context(TRANSACTION_SERVICE);
            } catch (BAD_PARAM none) {
                return null;
            }
            EncapsInputStream in = new EncapsInputStream(_orb, sc.context_data, sc.context_data.length);
            in.consumeEndian();
            return in;
        }

        public String name() {
            return getClass().getSimpleName();
        }

        public void destroy() {
        }
    }

    static class Client extends Hooks implements ClientRequestInterceptor {
        Client(ORB orb) {
            super(orb);
        }

        public void send_request(ClientRequestInfo ri) {
            TransactionService ts = _orb._txService;
            if (ts == null)
                return;
            EncapsOutputStream out = output();
            ts.sendingRequest(ri.request_id(), out);
            byte[] data = out.toByteArray();
            if (data.length > 1)
                ri.add_request_service_context(new ServiceContext(TRANSACTION_SERVICE, data), true);
        }

        public void send_poll(ClientRequestInfo ri) {
        }

        public void receive_reply(ClientRequestInfo ri) {
            received(ri, null);
        }

        public void receive_exception(ClientRequestInfo ri) {
            String id = ri.received_exception_id();
            Exception ex = id.startsWith("IDL:omg.org/CORBA/") ? ORBUtility.extractSystemException(ri.received_exception()) : null;
            received(ri, ex);
        }

        public void receive_other(ClientRequestInfo ri) {
        }

        private void received(ClientRequestInfo ri, Exception ex) {
            TransactionService ts = _orb._txService;
            EncapsInputStream in;
            if (ts != null && (in = input(ri, true)) != null)
                ts.receivedReply(ri.request_id(), in, ex);
        }
    }

    static class Server extends Hooks implements ServerRequestInterceptor {
        Server(ORB orb) {
            super(orb);
        }

        public void receive_request_service_contexts(ServerRequestInfo ri) {
            ThreadContext tc = _orb._threadContext;
            if (_orb._txService != null && tc != null)
                tc.enterRequest();
        }

        public void receive_request(ServerRequestInfo ri) {
            TransactionService ts = _orb._txService;
            EncapsInputStream in;
            if (ts != null && (in = input(ri, false)) != null)
                ts.receivedRequest(ri.request_id(), in);
        }

        public void send_reply(ServerRequestInfo ri) {
            replied(ri);
        }

        public void send_exception(ServerRequestInfo ri) {
            replied(ri);
        }

        public void send_other(ServerRequestInfo ri) {
            replied(ri);
        }

        private void replied(ServerRequestInfo ri) {
            TransactionService ts = _orb._txService;
            ThreadContext tc = _orb._threadContext;
            if (ts == null || tc == null)
                return;
            EncapsOutputStream out = output();
            try {
                ts.sendingReply(ri.request_id(), out);
            } finally {
                // what the hook wrote is sent even when it throws; its exception is the outcome
                ri.add_reply_service_context(new ServiceContext(TRANSACTION_SERVICE, out.toByteArray()), true);
                tc.leaveRequest();
            }
        }
    }
}
