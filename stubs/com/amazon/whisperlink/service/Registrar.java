// Stands in for the WhisperLink registrar, the platform's discovery and service registry. It knows
// the devices whose services are registered in this process; each service is a thrift server on a
// loopback socket, which a Connection reaches.
package com.amazon.whisperlink.service;

import android.os.Build;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.thrift.TProcessor;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.server.ServerContext;
import org.apache.thrift.server.TServer;
import org.apache.thrift.server.TServerEventHandler;
import org.apache.thrift.server.TThreadPoolServer;
import org.apache.thrift.transport.TServerSocket;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;

public final class Registrar {
    private static final Device localDevice = new Device(UUID.randomUUID().toString(), Build.MODEL);
    private static final Map<Description, Server> services = new LinkedHashMap<Description, Server>();
    private static final List<Runnable> listeners = new CopyOnWriteArrayList<Runnable>();

    private Registrar() {
    }

    public static Device getLocalDevice() {
        return localDevice;
    }

    /**
     * Starts a thrift server for the processor on a free loopback port and registers it as the
     * service sid of the device.
     */
    public static Description register(Device device, String sid, TProcessor processor) throws TTransportException {
        Server server = new Server(processor);
        Description description = new Description(device, sid, server.port);
        synchronized (Registrar.class) {
            services.put(description, server);
        }
        notifyListeners();
        return description;
    }

    /**
     * Stops the service's server and closes the connections open to it: discovery no longer finds
     * it, nor its device once the device has no other service.
     */
    public static void unregister(Description description) {
        Server server;
        synchronized (Registrar.class) {
            server = services.remove(description);
        }
        if (server != null) {
            server.stop();
            notifyListeners();
        }
    }

    /**
     * The local device, or a device with a registered service; null for any other.
     */
    public static synchronized Device getDevice(String uuid) {
        if (localDevice.getUuid().equals(uuid)) {
            return localDevice;
        }
        for (Description description : services.keySet()) {
            if (description.getDevice().getUuid().equals(uuid)) {
                return description.getDevice();
            }
        }
        return null;
    }

    public static synchronized Description lookup(Device device, String sid) {
        for (Description description : services.keySet()) {
            if (description.getDevice().equals(device) && description.getSid().equals(sid)) {
                return description;
            }
        }
        return null;
    }

    /**
     * The devices that offer one of the services, each once, in the order they registered.
     */
    public static synchronized List<Device> getDevices(List<String> sids) {
        Set<Device> devices = new LinkedHashSet<Device>();
        for (Description description : services.keySet()) {
            if (sids.contains(description.getSid())) {
                devices.add(description.getDevice());
            }
        }
        return new ArrayList<Device>(devices);
    }

    /**
     * The listener runs, on the registering thread, after each service that comes or goes.
     */
    public static void addListener(Runnable listener) {
        listeners.add(listener);
    }

    public static void removeListener(Runnable listener) {
        listeners.remove(listener);
    }

    private static void notifyListeners() {
        for (Runnable listener : listeners) {
            listener.run();
        }
    }

    /**
     * A thread-pool server that keeps the connections it accepted, so that stopping it closes
     * them too.
     */
    private static final class Server implements TServerEventHandler {
        final int port;
        private final TServer server;
        private final Set<TTransport> clients = Collections.synchronizedSet(new HashSet<TTransport>());

        Server(TProcessor processor) throws TTransportException {
            TServerSocket socket = new TServerSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
            port = socket.getServerSocket().getLocalPort();
            server = new TThreadPoolServer(new TThreadPoolServer.Args(socket).processor(processor));
            server.setServerEventHandler(this);
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    server.serve();
                }
            }, "WhisperLink service " + port);
            thread.setDaemon(true);
            thread.start();
            // serve() clears the stop flag as it starts, so a stop must not come before that.
            while (!server.isServing() && thread.isAlive()) {
                Thread.yield();
            }
        }

        void stop() {
            server.stop();
            synchronized (clients) {
                for (TTransport client : clients) {
                    client.close();
                }
            }
        }

        @Override
        public void preServe() {
        }

        @Override
        public ServerContext createContext(TProtocol input, TProtocol output) {
            clients.add(input.getTransport());
            return null;
        }

        @Override
        public void deleteContext(ServerContext context, TProtocol input, TProtocol output) {
            clients.remove(input.getTransport());
        }

        @Override
        public void processContext(ServerContext context, TTransport input, TTransport output) {
        }
    }
}
