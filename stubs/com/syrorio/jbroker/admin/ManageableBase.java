// Stand-in for the host ORB (com.syrorio.jbroker), which no registry serves: the base of a
// managed object, keeping its ORB and name.
package com.syrorio.jbroker.admin;

import com.syrorio.jbroker.orb.ORB;

public class ManageableBase implements com.syrorio.jbroker.api.admin.ManageableBase {
    protected final ORB _orb;
    protected final String _name;

    public ManageableBase(ORB orb, String name) {
        _orb = orb;
        _name = name;
    }
}
