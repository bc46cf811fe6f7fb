/*
 * Dispatches incoming requests for a JBCoordinator servant. A request named register_1PH_resource
 * is decoded here and answered with the servant's RecoveryCoordinator. Every other operation name
 * goes to the CosTransactions Coordinator skeleton.
 */
package com.syrorio.jts;

import org.omg.CosTransactions.Inactive;
import org.omg.CosTransactions.InactiveHelper;
import org.omg.CosTransactions.RecoveryCoordinatorHelper;
import org.omg.CosTransactions.ResourceHelper;

/**
 * Skeleton of IDL interface com::syrorio::jts::JBCoordinator; the Coordinator operations are
 * served by the CosTransactions skeleton.
 */
public abstract class JBCoordinatorPOA extends org.omg.CosTransactions.CoordinatorPOA implements JBCoordinatorOperations {
    private static final String[] __ids = { JBCoordinatorHelper.id(), "IDL:omg.org/CosTransactions/Coordinator:1.0" };

    public org.omg.CORBA.portable.OutputStream _invoke(String method, org.omg.CORBA.portable.InputStream in,
                                                       org.omg.CORBA.portable.ResponseHandler rh) {
        // Any other name, including the inherited Coordinator operations, is left to the parent
        // skeleton.
        if (!method.equals("register_1PH_resource"))
            return super._invoke(method, in, rh);
        org.omg.CORBA.portable.OutputStream out;
        try {
            org.omg.CosTransactions.RecoveryCoordinator result = register_1PH_resource(ResourceHelper.read(in));
            out = rh.createReply();
            RecoveryCoordinatorHelper.write(out, result);
        } catch (Inactive ex) {
            // Inactive is the only user exception the operation declares, so it is the one sent
            // back as an exception reply, which the stub reads and rethrows.
            out = rh.createExceptionReply();
            InactiveHelper.write(out, ex);
        }
        return out;
    }

    public String[] _all_interfaces(org.omg.PortableServer.POA poa, byte[] objectId) {
        // A copy is returned so that callers cannot change the shared id array.
        return __ids.clone();
    }
}
