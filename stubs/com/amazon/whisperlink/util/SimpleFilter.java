// Stands in for the WhisperLink SDK's discovery filters (com.amazon.whisperlink.util.SimpleFilter).
package com.amazon.whisperlink.util;

import com.amazon.whisperlink.service.Device;

public class SimpleFilter {

    /**
     * Matches the service sid on one device.
     */
    public static class ServiceIdDeviceFilter extends SimpleFilter {
        final String sid;
        final Device device;

        public ServiceIdDeviceFilter(String sid, Device device) {
            this.sid = sid;
            this.device = device;
        }
    }
}
