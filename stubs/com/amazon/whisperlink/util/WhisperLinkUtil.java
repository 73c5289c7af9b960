// Stands in for the WhisperLink SDK's lookups (com.amazon.whisperlink.util.WhisperLinkUtil): the
// local device, and the devices and services that the registrar knows.
package com.amazon.whisperlink.util;

import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.Registrar;

public final class WhisperLinkUtil {
    private WhisperLinkUtil() {
    }

    public static String getLocalDeviceUUID() {
        return Registrar.getLocalDevice().getUuid();
    }

    /**
     * The flag asks the platform for a fresh record; this process's own record never changes.
     */
    public static Device getLocalDevice(boolean refresh) {
        return Registrar.getLocalDevice();
    }

    /**
     * Null when no device with this UUID is found.
     */
    public static Device getDevice(String uuid) {
        return Registrar.getDevice(uuid);
    }

    /**
     * Null when the device doesn't offer the service.
     */
    public static Description quickDescriptionLookup(SimpleFilter.ServiceIdDeviceFilter filter) {
        return Registrar.lookup(filter.device, filter.sid);
    }
}
