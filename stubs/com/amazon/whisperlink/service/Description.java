// Stands in for the WhisperLink SDK's service description (com.amazon.whisperlink.service.Description):
// a service registered on a device, here with the loopback port its thrift server listens on.
package com.amazon.whisperlink.service;

public class Description {
    private final Device device;
    private final String sid;
    private final int port;

    public Description(Device device, String sid, int port) {
        this.device = device;
        this.sid = sid;
        this.port = port;
    }

    public Device getDevice() {
        return device;
    }

    public String getSid() {
        return sid;
    }

    public int getPort() {
        return port;
    }
}
