// Stand-in for the Fire OS device capabilities (com.amazon.android.util): the native texture
// stream formats of the video hardware. This device has neither NV12 nor YV12 streams.
package com.amazon.android.util;

public final class DeviceCapabilities {

    private DeviceCapabilities() {
    }

    public static boolean isNV12Supported() {
        return false;
    }

    public static boolean isYV12Supported() {
        return false;
    }
}
