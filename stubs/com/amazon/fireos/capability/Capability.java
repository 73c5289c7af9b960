// Stand-in for the Fire OS capability query (com.amazon.fireos.capability): the optional platform
// features this device has, named in the comma-separated system property "fireos.capabilities"
// (none when it is unset).
package com.amazon.fireos.capability;

import java.util.Arrays;

public final class Capability {

    private Capability() {
    }

    public static boolean isFeatureAvailable(final String feature) {
        return Arrays.asList(System.getProperty("fireos.capabilities", "").split(",")).contains(feature);
    }
}
