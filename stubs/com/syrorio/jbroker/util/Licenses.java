// Stand-in for the host ORB's licence check (com.syrorio.jbroker), which no registry serves.
// It holds no licence and always refuses.
package com.syrorio.jbroker.util;

public class Licenses {
    public static void checkLicense(String[] features, Object owner, String version) {
        throw new SecurityException("No licence for " + String.join(", ", features) + " " + version);
    }
}
