/*
 * Supplies the device type and serial number sent to the cloud service, and can drop whatever it
 * has cached of them.
 */
package com.amazon.gallery.framework.network.upload;

/**
 * What the cloud service is told about this device.
 */
public interface DeviceAttributeStore {
    String getDeviceType();

    String getDeviceSerialNumber();

    /**
     * Forgets what was read about the device, as when its registration changes.
     */
    void clearCachedDeviceInformation();
}
