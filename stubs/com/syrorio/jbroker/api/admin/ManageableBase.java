// Stand-in for the host ORB (com.syrorio.jbroker), which no registry serves: what its
// administration sees of a managed object.
package com.syrorio.jbroker.api.admin;

public interface ManageableBase {
}
