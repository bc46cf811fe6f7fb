// Stand-in for the host ORB (com.syrorio.jbroker), which no registry serves: its registry of
// initial references. A local binding is what resolve_initial_references returns in this ORB
// (any Java object can be looked up by name); a published one is reached by other ORBs through
// corbaloc, registered with the GlassFish ORB.
package com.syrorio.jbroker.api.bootstrap;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class InitialReferencesService {
    private final com.sun.corba.ee.spi.orb.ORB _orb;
    private final Map<String, Object> _local = new ConcurrentHashMap<>();

    public InitialReferencesService(com.sun.corba.ee.spi.orb.ORB orb) {
        _orb = orb;
    }

    public void bind(String name, Object obj, boolean local) {
        if (local) {
            _local.put(name, obj);
        } else {
            try {
                _orb.register_initial_reference(name, (org.omg.CORBA.Object) obj);
            } catch (org.omg.CORBA.ORBPackage.InvalidName e) {
                throw new org.omg.CORBA.BAD_PARAM(e.getMessage());
            }
        }
    }

    public Object lookup(String name) {
        return _local.get(name);
    }
}
