// Stand-in for the host ORB (com.syrorio.jbroker), which no registry serves: its copyright line.
package com.syrorio.jbroker.util;

public class Copyright {
    public static final String _copyright = "Copyright (c) Syrorio. All rights reserved.";
}
