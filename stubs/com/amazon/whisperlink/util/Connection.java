// Stands in for the WhisperLink SDK's connection (com.amazon.whisperlink.util.Connection): a thrift
// client of a service on a device, over a socket to the loopback port where its server listens.
package com.amazon.whisperlink.util;

import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Device;

import java.net.InetAddress;

import org.apache.thrift.TServiceClient;
import org.apache.thrift.TServiceClientFactory;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.transport.TSocket;
import org.apache.thrift.transport.TTransportException;

public class Connection<T extends TServiceClient> {
    private final Description description;
    private final TServiceClientFactory<T> factory;
    private TSocket socket;
    private T client;

    /**
     * The description names the device too.
     */
    public Connection(Device device, Description description, TServiceClientFactory<T> factory) {
        this.description = description;
        this.factory = factory;
    }

    /**
     * The client of the open connection; null while none is open.
     */
    public synchronized T getClient() {
        return client;
    }

    /**
     * Opens a new connection to the service, waiting at most timeout ms, and returns its client.
     */
    public synchronized T connect(int timeout) throws TTransportException {
        close();
        TSocket socket = new TSocket(InetAddress.getLoopbackAddress().getHostAddress(), description.getPort(), timeout);
        socket.open();
        this.socket = socket;
        client = factory.getClient(new TBinaryProtocol(socket));
        return client;
    }

    public synchronized void close() {
        if (socket != null) {
            socket.close();
        }
        socket = null;
        client = null;
    }
}
