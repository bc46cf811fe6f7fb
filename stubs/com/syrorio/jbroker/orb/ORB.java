// Stand-in for the host ORB (com.syrorio.jbroker), which no registry serves. It is the GlassFish
// ORB with what the transaction service asks of its host: a registry of initial references, the
// host's POA policy types 55 and 56, references typed by their IDL interface (a reference read
// from a string is typed when it is narrowed, by asking the object itself), and the calls of an
// installed transaction service on every request and reply (see HostInitializer).
package com.syrorio.jbroker.orb;

import com.syrorio.jbroker.api.bootstrap.InitialReferencesService;
import com.syrorio.jbroker.api.transaction.ThreadContext;
import com.syrorio.jbroker.api.transaction.TransactionService;
import com.sun.corba.ee.spi.misc.ORBConstants;

import java.util.Properties;

import org.omg.CORBA.UNKNOWN;
import org.omg.CORBA.ORBPackage.InvalidName;
import org.omg.CORBA.portable.ApplicationException;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.RemarshalException;

public class ORB extends com.sun.corba.ee.impl.orb.ORBImpl {
    private final InitialReferencesService _registry = new InitialReferencesService(this);
    private final AdapterRegistry _adapters = new AdapterRegistry();
    volatile TransactionService _txService;
    volatile ThreadContext _threadContext;

    protected void set_parameters(String[] args, Properties props) {
        Properties all = new Properties();
        if (props != null)
            all.putAll(props);
        all.setProperty(ORBConstants.PI_ORB_INITIALIZER_CLASS_PREFIX + HostInitializer.class.getName(), "");
        super.set_parameters(args, all);
    }

    public AdapterRegistry getAdapterRegistry() {
        return _adapters;
    }

    /** The host's part: from now on the service's hooks run on every request and reply. */
    public void setTransactionService(TransactionService service, ThreadContext threadContext) {
        _threadContext = threadContext;
        _txService = service;
    }

    /** The reference has no IDL type yet, so narrowing it sends the object an _is_a request. */
    public org.omg.CORBA.Object string_to_object(String str) {
        org.omg.CORBA.Object obj = super.string_to_object(str);
        if (!(obj instanceof ObjectImpl))
            return obj;
        StringifiedReference ref = new StringifiedReference();
        ref._set_delegate(((ObjectImpl) obj)._get_delegate());
        return ref;
    }

    static class StringifiedReference extends ObjectImpl {
        public String[] _ids() {
            return new String[0];
        }

        public boolean _is_a(String repositoryId) {
            InputStream in = null;
            try {
                OutputStream out = _request("_is_a", true);
                out.write_string(repositoryId);
                in = _invoke(out);
                return in.read_boolean();
            } catch (RemarshalException e) {
                return _is_a(repositoryId);
            } catch (ApplicationException e) {
                throw new UNKNOWN(e.getId());
            } finally {
                _releaseReply(in);
            }
        }
    }

    public org.omg.CORBA.Object resolve_initial_references(String name) throws InvalidName {
        Object local = _registry.lookup(name);
        if (local instanceof org.omg.CORBA.Object)
            return (org.omg.CORBA.Object) local;
        return super.resolve_initial_references(name);
    }

    public class AdapterRegistry {
        private final INSAdapter _ins = new INSAdapter();

        public INSAdapter getINSAdapter() {
            return _ins;
        }
    }

    public class INSAdapter {
        public InitialReferencesService getRegistry() {
            return _registry;
        }
    }
}
