/*
 * Serves the device serial number, read straight from the platform's Build.SERIAL field, with no
 * caching or checks.
 */
package com.amazon.identity.auth.device.framework;

import android.os.Build;

/**
 * The device's identity, served by ServiceWrappingContext as the "dcp_device_info" service.
 */
public class SSODeviceInfo {
    @SuppressWarnings("deprecation")
    public String getDeviceSerialNumber() {
        return Build.SERIAL;
    }
}
