/*
 * Keeps a heartbeat going with the currently connected device. `connected` and `disconnect` update
 * shared state under `HeartBeatLock`, enable or disable connections on the manager, and push
 * running and connected flags to a `WPAwareThread` that waits on that same lock. `connected` also
 * wakes the thread. Each iteration snapshots the device, sends `onConnect` once per connection,
 * then sends a heartbeat. Success resets that device's failure countdown, and a
 * `CommandExecutionException` decrements it. After each attempt the thread sleeps ten seconds.
 */
package com.amazon.gallery.whisperplay.heartbeat;

import android.os.SystemClock;

import com.amazon.photos.services.connection.client.ClientConnectionManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Responsible for maintaining the heartbeat communication of the WP service
 * Heartbeats are only sent while we are active and connections are live
 */
public class HeartbeatThread {
    private static final String TAG = HeartbeatThread.class.getName();
    /**
     * Number of consecutive failed heartbeats that triggers a timeout for a device.
     */
    private final static int maxFailures = 5;
    /**
     * Remaining failures allowed per device ID. Access goes through synchronized methods, so this
     * map is guarded by the instance monitor rather than by `HeartBeatLock`.
     */
    private Map<String, Integer> heartbeatFailureCountdownMap = new HashMap<String, Integer>();
    private HeartbeatThread.HeartbeatNotifier heartbeatNotifier;
    private final ClientConnectionManager clientConnectionManager;
    private volatile boolean isRunning = true;
    private final Object HeartBeatLock = new Object();
    private boolean isConnected = false;
    private String deviceId = null;
    private boolean sentConnectMessage = false;
    private WPAwareThread heartbeatSendingThread;

    public HeartbeatThread(HeartbeatNotifier heartbeatNotifier, ClientConnectionManager clientConnectionManager) {
        this.heartbeatNotifier = heartbeatNotifier;
        this.clientConnectionManager = clientConnectionManager;

        heartbeatSendingThread = new WPAwareThread(new WPAwareThread.ThreadBody() {
            @Override
            public boolean execute() {
                // State is copied under the lock so the network calls below run without holding
                // it, leaving `connected` and `disconnect` free to proceed meanwhile.
                final String currentDeviceId;
                final boolean connectMessagePending;
                synchronized (HeartBeatLock) {
                    currentDeviceId = deviceId;
                    connectMessagePending = !sentConnectMessage;
                }
                try {
                    // onConnect is sent once per connection. The flag is set only if still
                    // connected to the same device after the call, so a disconnect or a new
                    // connection during it leaves the flag false.
                    if (connectMessagePending && currentDeviceId != null) {
                        clientConnectionManager.onConnect(currentDeviceId);
                        synchronized (HeartBeatLock) {
                            if (isConnected && currentDeviceId.equals(deviceId)) {
                                sentConnectMessage = true;
                            }
                        }
                    }
                    // A heartbeat that returns false is neither a success nor a counted failure;
                    // only a thrown exception decrements the countdown.
                    boolean success = currentDeviceId != null && clientConnectionManager.heartbeat(currentDeviceId);

                    if (success) {
                        onRemoteHeartbeat(currentDeviceId);
                    }
                } catch (ClientConnectionManager.CommandExecutionException e) {
                    decrementHeartbeatCounter(currentDeviceId);
                }
                // The ten-second pause happens outside the lock, and `WPAwareThread` re-checks the
                // connection state before the next iteration.
                SystemClock.sleep(10000);

                return true;
            }
        }, HeartBeatLock, "HeartbeatSendingThread");

        heartbeatSendingThread.start();
    }

    /**
     * Called with `HeartBeatLock` held; the thread's setters lock the same object, which Java
     * monitors allow re-entrantly.
     */
    private void updateThreadState() {
        heartbeatSendingThread.setRunning(isRunning);
        heartbeatSendingThread.setConnected(isConnected);
    }

    /**
     * Marks the given device as connected and wakes the heartbeat thread
     * @param deviceId the connected device
     */
    public final void connected(String deviceId) {
        synchronized (HeartBeatLock) {
            this.deviceId = deviceId;
            this.isConnected = true;
            this.clientConnectionManager.enableConnections();
            updateThreadState();
            // Clearing the flag makes the thread send `onConnect` to the newly set device.
            this.sentConnectMessage = false;
            // Wakes the thread if it is waiting in `WPAwareThread` for a connection.
            HeartBeatLock.notifyAll();
        }
    }

    /**
     * Clears the connected device so that no more heartbeats are sent
     */
    public final void disconnect() {
        synchronized (HeartBeatLock) {
            this.deviceId = null;
            this.isConnected = false;
            this.sentConnectMessage = false;
            this.clientConnectionManager.disableConnections();
            // No notify is needed here: the thread finds itself disconnected before its next
            // iteration and waits.
            updateThreadState();
        }
    }

    private synchronized void onRemoteHeartbeat(String deviceId) {
        heartbeatFailureCountdownMap.put(deviceId, maxFailures);
    }

    /**
     * A device with no entry starts at 5. Five consecutive failures count 5→4→3→2→1→0, and on
     * reaching zero the timeout fires and the entry is removed, so a sixth failure starts again
     * from 5.
     */
    private synchronized void decrementHeartbeatCounter(String deviceId) {
        if (!heartbeatFailureCountdownMap.containsKey(deviceId)) {
            heartbeatFailureCountdownMap.put(deviceId, maxFailures);
        }

        int currentFailures = heartbeatFailureCountdownMap.get(deviceId);
        currentFailures -= 1;
        if (currentFailures == 0) {
            heartbeatNotifier.onRemoteHeartbeatTimeout();
            heartbeatFailureCountdownMap.remove(deviceId);
        } else {
            heartbeatFailureCountdownMap.put(deviceId, currentFailures);
        }
    }

    /**
     * WhisperPlay specific call back
     */
    public interface HeartbeatNotifier {
        public void onRemoteHeartbeatTimeout();
    }
}
