// Stands in for the WhisperLink SDK's device record (com.amazon.whisperlink.service.Device): a
// device that discovery found, known by its UUID.
package com.amazon.whisperlink.service;

public class Device {
    private final String uuid;
    private final String friendlyName;

    public Device(String uuid, String friendlyName) {
        this.uuid = uuid;
        this.friendlyName = friendlyName;
    }

    public String getUuid() {
        return uuid;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Device && uuid.equals(((Device) o).uuid);
    }

    @Override
    public int hashCode() {
        return uuid.hashCode();
    }
}
