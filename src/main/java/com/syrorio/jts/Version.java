package com.syrorio.jts;

/**
 * The version of the transaction service.
 */
public class Version {
    private static final String _version = "1.02";

    public static String getVersion() {
        return _version;
    }
}
