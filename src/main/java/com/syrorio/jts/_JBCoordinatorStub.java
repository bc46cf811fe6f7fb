/*
 * Acts as the client-side proxy for a remote JBCoordinator. register_1PH_resource marshals the
 * Resource into a request, invokes it through the inherited delegate and decodes the
 * RecoveryCoordinator from the reply. All other Coordinator operations come from the
 * CosTransactions stub.
 */
package com.syrorio.jts;

import org.omg.CosTransactions.InactiveHelper;
import org.omg.CosTransactions.RecoveryCoordinator;
import org.omg.CosTransactions.RecoveryCoordinatorHelper;
import org.omg.CosTransactions.Resource;
import org.omg.CosTransactions.ResourceHelper;

/**
 * Stub of IDL interface com::syrorio::jts::JBCoordinator; the Coordinator operations are those of
 * the CosTransactions stub.
 */
public class _JBCoordinatorStub extends org.omg.CosTransactions._CoordinatorStub implements JBCoordinator {
    private static final String[] __ids = { JBCoordinatorHelper.id(), "IDL:omg.org/CosTransactions/Coordinator:1.0" };

    public RecoveryCoordinator register_1PH_resource(Resource r) throws org.omg.CosTransactions.Inactive {
        org.omg.CORBA.portable.InputStream in = null;
        try {
            org.omg.CORBA.portable.OutputStream out = _request("register_1PH_resource", true);
            ResourceHelper.write(out, r);
            in = _invoke(out);
            return RecoveryCoordinatorHelper.read(in);
        } catch (org.omg.CORBA.portable.ApplicationException ex) {
            in = ex.getInputStream();
            // Only Inactive is declared, so any other user exception id is reported as MARSHAL
            // carrying that id.
            if (ex.getId().equals(InactiveHelper.id()))
                throw InactiveHelper.read(in);
            throw new org.omg.CORBA.MARSHAL(ex.getId());
        } catch (org.omg.CORBA.portable.RemarshalException ex) {
            // A remarshal signal means the request must be sent again, so the whole call is
            // retried by recursion.
            return register_1PH_resource(r);
        } finally {
            // Releases whichever reply stream was read, or null when the call failed before any
            // reply arrived.
            _releaseReply(in);
        }
    }

    public String[] _ids() {
        return __ids.clone();
    }
}
