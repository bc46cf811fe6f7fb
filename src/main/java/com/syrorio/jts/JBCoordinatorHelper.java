/*
 * Gives the repository id of JBCoordinator and narrows object references to it, wrapping remote
 * ones in a stub that shares their delegate.
 */
package com.syrorio.jts;

/**
 * Helper of IDL interface com::syrorio::jts::JBCoordinator.
 */
public abstract class JBCoordinatorHelper {
    private static final String _id = "IDL:com/syrorio/jts/JBCoordinator:1.0";

    public static String id() {
        return _id;
    }

    public static JBCoordinator narrow(org.omg.CORBA.Object obj) {
        if (obj == null)
            return null;
        if (obj instanceof JBCoordinator)
            return (JBCoordinator) obj;
        // A reference whose object does not answer to this id is refused with BAD_PARAM instead of
        // being returned as null.
        if (!obj._is_a(id()))
            throw new org.omg.CORBA.BAD_PARAM();
        _JBCoordinatorStub stub = new _JBCoordinatorStub();
        stub._set_delegate(((org.omg.CORBA.portable.ObjectImpl) obj)._get_delegate());
        return stub;
    }
}
