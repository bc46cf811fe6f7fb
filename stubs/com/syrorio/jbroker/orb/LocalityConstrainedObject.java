// Stand-in for the host ORB (com.syrorio.jbroker), which no registry serves: a local CORBA object.
package com.syrorio.jbroker.orb;

public class LocalityConstrainedObject extends org.omg.CORBA.LocalObject {
}
