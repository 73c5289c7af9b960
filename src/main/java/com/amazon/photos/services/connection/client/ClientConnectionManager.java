/*
 * Sends remote commands to one WhisperLink device at a time over a cached GalleryPhotoClient. It
 * opens a new connection when the target device changes and drops the connection after a Thrift
 * failure. Each public command wraps one client call in a LimitedRetryClientCommand and runs it
 * through executeCommand, which connects, retries on TException while the network is up, and maps
 * failures to a CommandErrorCode. enableConnections must be called before any command can connect;
 * disableConnections blocks new connections and releases the current one. The cached client and
 * the enabled flag are shared state guarded by connectionStateLock.
 */
package com.amazon.photos.services.connection.client;

import android.os.SystemClock;

import com.amazon.photos.services.AddPhoto;
import com.amazon.photos.services.DeviceConnectionException;
import com.amazon.photos.services.GalleryPhotoClient;
import com.amazon.photos.services.GenericTransport;
import com.amazon.photos.services.Logger;
import com.amazon.photos.services.PhotoService;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.util.Connection;
import com.amazon.whisperlink.util.SimpleFilter;
import com.amazon.whisperlink.util.WhisperLinkUtil;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.thrift.TException;

public class ClientConnectionManager {

    private static final String TAG = ClientConnectionManager.class.getName();
    /**
     * The lock is static, so the flag and cached-client updates are serialized across every
     * instance, not just this one.
     */
    private static final Object connectionStateLock = new Object();

    /**
     * The one client kept open between calls, reused only while the requested device UUID matches
     * its own.
     */
    private GalleryPhotoClient connectedClient = null;
    private NetworkInterface networkInterface;
    /**
     * Gates new connections: while false, connectToClient returns null, which executeCommand
     * reports as DEVICE_CONNECTION_FAILED.
     */
    protected boolean isConnected = false;
    private final String remoteServiceId;

    public ClientConnectionManager(String remoteServiceId, NetworkInterface networkInterface) {
        this.remoteServiceId = remoteServiceId;
        this.networkInterface = networkInterface;
    }

    /**
     * Tries the command up to retryLimit times, and a retryLimit of 0 throws RETRY_LIMIT_REACHED
     * without trying. A null client fails at once with DEVICE_CONNECTION_FAILED. A TException
     * drops the cached client, then throws NO_NETWORK if the network is down; otherwise it waits
     * and loops, reconnecting on the next pass. With retryLimit 2, the waits are (2 - 1) * 750 =
     * 750 ms after the first failure and (2 - 0) * 750 = 1500 ms after the second.
     * RETRY_LIMIT_REACHED follows the second wait.
     */
    private boolean executeCommand(LimitedRetryClientCommand command, int retryLimit) throws CommandExecutionException {
        int retries = retryLimit;
        while(retries != 0) {
            GalleryPhotoClient client = connectToClient(command.deviceUUID);
            if (client == null) {
                Logger.d(TAG, "Client is null");
                throw new CommandExecutionException(CommandErrorCode.DEVICE_CONNECTION_FAILED);
            }
            try {
                // The command's boolean becomes this method's result; commands that only need to
                // succeed return true.
                return command.execute(client);
            } catch (TException e) {
                Logger.dx(TAG, "Exception while executing command", e);
                // forceClose closes on this thread, so the failed connection is shut before the
                // retry opens a new one.
                disconnect(true);
                if (networkInterface.isConnected()) {
                    SystemClock.sleep((2 - (retries - 1)) * 750);
                    Logger.d(TAG, "Retrying... (%d retries left)", retries);
                    retries--;
                } else {
                    throw new CommandExecutionException(CommandErrorCode.NO_NETWORK);
                }
            }
        }
        throw new CommandExecutionException(CommandErrorCode.RETRY_LIMIT_REACHED);
    }

    /**
     * The remote call's outcome is not returned: success means executeCommand did not throw.
     */
    public final void setRepeatActive(String deviceUUID, final boolean isRepeatActive) throws CommandExecutionException {
        executeCommand(new LimitedRetryClientCommand(deviceUUID) {
            @Override
            public boolean execute(GalleryPhotoClient client) throws TException {
                client.setRepeatActive(isRepeatActive);
                return true;
            }
        },2);
    }

    public final void startSlideshow(String deviceUUID) throws CommandExecutionException {
        executeCommand(new LimitedRetryClientCommand(deviceUUID) {
            @Override
            public boolean execute(GalleryPhotoClient client) throws TException {
                client.startSlideshow();
                return true;
            }
        },2);
    }

    public final void stopSlideshow(String deviceUUID) throws CommandExecutionException {
        executeCommand(new LimitedRetryClientCommand(deviceUUID) {
            @Override
            public boolean execute(GalleryPhotoClient client) throws TException {
                client.stopSlideshow();
                return true;
            }
        },2);
    }

    public final void seek(String deviceUUID, final int seekPosition) throws CommandExecutionException {
        executeCommand(new LimitedRetryClientCommand(deviceUUID) {
            @Override
            public boolean execute(GalleryPhotoClient client) throws TException {
                client.seek(seekPosition);
                return true;
            }
        },2);
    }

    public final void playVideo(String deviceUUID) throws CommandExecutionException {
        executeCommand(new LimitedRetryClientCommand(deviceUUID) {
            @Override
            public boolean execute(GalleryPhotoClient client) throws TException {
                client.playVideo();
                return true;
            }
        },2);
    }

    public final void pauseVideo(String deviceUUID) throws CommandExecutionException {
        executeCommand(new LimitedRetryClientCommand(deviceUUID) {
            @Override
            public boolean execute(GalleryPhotoClient client) throws TException {
                client.pauseVideo();
                return true;
            }
        },2);
    }

    public final int getMaxDisplayImageSize(String deviceUUID) throws CommandExecutionException {
        // The anonymous command cannot assign a local variable, so the value comes out through an
        // AtomicInteger. It is always set whenever executeCommand returns normally.
        final AtomicInteger result = new AtomicInteger();
        executeCommand(new LimitedRetryClientCommand(deviceUUID) {
            @Override
            public boolean execute(GalleryPhotoClient client) throws TException {
                result.set(client.getMaxDisplayImageSize());
                return true;
            }
        },2);
        return result.get();
    }

    public final boolean onConnect(String deviceUUID) throws CommandExecutionException {
        // Checked before any connection attempt; without a local UUID, the call fails as
        // DEVICE_CONNECTION_FAILED without touching the network.
        final String localUUID = WhisperLinkUtil.getLocalDeviceUUID();
        if(localUUID == null){
            throw new CommandExecutionException(CommandErrorCode.DEVICE_CONNECTION_FAILED);
        }
        return executeCommand(new LimitedRetryClientCommand(deviceUUID) {
            @Override
            public boolean execute(GalleryPhotoClient client) throws TException {
                client.onConnect(localUUID);
                return true;
            }
        },2);
    }

    public final AddPhoto getMostRecentPhoto(String deviceUUID) throws CommandExecutionException {
        final AtomicReference<AddPhoto> result = new AtomicReference<>();
        executeCommand(new LimitedRetryClientCommand(deviceUUID) {
            @Override
            public boolean execute(GalleryPhotoClient client) throws TException {
                result.set(client.getMostRecentPhoto());
                return true;
            }
        },2);
        return result.get();
    }

    /**
     * Unlike most commands, this passes the remote addPhoto result back as its own result.
     */
    public final boolean sendPhoto(String deviceUUID, final AddPhoto addPhoto) throws CommandExecutionException {
        return executeCommand(new LimitedRetryClientCommand(deviceUUID) {
            @Override
            public boolean execute(GalleryPhotoClient client) throws TException {
                return client.addPhoto(addPhoto);
            }
        },2);
    }

    public final boolean heartbeat(String deviceUUID) throws CommandExecutionException {
        final AtomicReference<Boolean> result = new AtomicReference<>();
        // Same local-UUID check as onConnect; the remote heartbeat answer is carried out through
        // result.
        final String localUUID = WhisperLinkUtil.getLocalDeviceUUID();
        if(localUUID == null){
            throw new CommandExecutionException(CommandErrorCode.DEVICE_CONNECTION_FAILED);
        }
        executeCommand(new LimitedRetryClientCommand(deviceUUID) {
            @Override
            public boolean execute(GalleryPhotoClient client) throws TException {
                result.set(client.heartbeat(localUUID));
                return true;
            }
        },2);
        return result.get();
    }

    /**
     * Reuses the cached client when it belongs to deviceUUID. Otherwise it detaches the old
     * client, closing it in the background, and opens a new one; a failed lookup leaves client
     * null. The enabled flag is checked again after connecting because disableConnections may run
     * in between. In that case, the new client is closed instead of being cached.
     */
    private synchronized GalleryPhotoClient connectToClient(String deviceUUID) {
        GalleryPhotoClient client = null;
        synchronized (connectionStateLock) {
            if (!areConnectionsEnabled()) {
                return client;
            }
        }

        GalleryPhotoClient currentClient = connectedClient;
        // deviceUUID must be non-null, since equals is called on it.
        if (currentClient != null && deviceUUID.equals(currentClient.getDeviceUUID())) {
            client = currentClient;
        } else {
            try {
                disconnect(false);
                client = connectToDevice(deviceUUID);
            } catch (DeviceConnectionException e) {
                Logger.e(TAG, String.format("Couldn't connect to device [client connection aborted]: %s", deviceUUID), e);
            }
        }
        boolean shouldClose = false;
        synchronized (connectionStateLock) {
            if (areConnectionsEnabled()) {
                connectedClient = client;
            } else {
                shouldClose = client != null;
            }
        }

        if (shouldClose) {
            client.close();
        }
        return client;
    }

    /**
     * Reads the flag under the shared lock, so changes made by enable or disable on other threads
     * are seen.
     */
    private boolean areConnectionsEnabled() {
        boolean result = false;
        synchronized (connectionStateLock) {
            result = isConnected;
        }
        return result;
    }

    public final void enableConnections() {
        synchronized(connectionStateLock) {
            isConnected = true;
        }
    }

    public final void disableConnections() {
        synchronized(connectionStateLock) {
            isConnected = false;
        }
        // Called outside the lock, because disconnect takes the lock itself and hands the close to
        // a background thread.
        disconnect(false);
    }

    /**
     * Looks up the device and the description of remoteServiceId on it, throwing
     * DeviceConnectionException if either is missing. The returned client's transport opens the
     * Connection with a 15000 ms timeout in open and closes it in close, whenever
     * GalleryPhotoClient calls them.
     */
    private synchronized GalleryPhotoClient connectToDevice(String deviceUUID) throws DeviceConnectionException {
        Device device = WhisperLinkUtil.getDevice(deviceUUID);
        if (device == null) {
            throw new DeviceConnectionException(String.format("Couldn't find device: %s", deviceUUID));
        }
        Description description = WhisperLinkUtil.quickDescriptionLookup(new SimpleFilter.ServiceIdDeviceFilter(remoteServiceId, device));
        if (description == null) {
            throw new DeviceConnectionException("Couldn't find remote service description");
        }
        Logger.d(TAG, String.format("Connecting to client: %s", deviceUUID));
        final Connection connection = new Connection(device, description, new PhotoService.Client.Factory());
        connection.getClient();
        return new GalleryPhotoClient(device.getUuid(), new GenericTransport() {
            @Override
            public PhotoService.Iface open() throws TException {
                Logger.d(TAG, "Connection Opening...");
                long startTime = SystemClock.uptimeMillis();
                PhotoService.Iface photoServiceClient = (PhotoService.Iface)connection.connect(15000);
                Logger.d(TAG, String.format("Took %d ms to open connection...", SystemClock.uptimeMillis() - startTime));
                return photoServiceClient;
            }

            @Override
            public void close() {
                Logger.d(TAG, "Connection Closed");
                connection.close();
            }
        });
    }

    /**
     * Detaches the cached client under the lock, so a concurrent caller finds null and returns.
     * The close then happens outside the lock: inline when forceClose is true, otherwise on a new
     * thread so the caller is not held up.
     */
    private void disconnect(boolean forceClose) {
        final GalleryPhotoClient client;
        synchronized (connectionStateLock) {
            if (connectedClient == null) {
                return;
            }
            client = connectedClient;
            connectedClient = null;
        }
        if (forceClose) {
            closeClient(client);
        } else {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    closeClient(client);
                }
            }).start();
        }
    }

    /**
     * Synchronized on this manager, so closes are serialized with connectToClient and
     * connectToDevice. Exceptions are swallowed so a failed close escapes neither the caller nor
     * the background thread.
     */
    private synchronized void closeClient(GalleryPhotoClient client) {
        try {
            client.close();
        } catch (Exception e) {
            // Failures while closing are ignored.
        }
    }

    /**
     * An inner class, so commands are built only inside a manager. The target device travels with
     * the command so executeCommand can connect before calling execute.
     */
    abstract class LimitedRetryClientCommand {
        String deviceUUID;
        public LimitedRetryClientCommand(String deviceUUID) {
            this.deviceUUID = deviceUUID;
        }
        public abstract boolean execute(GalleryPhotoClient client) throws TException;
    }

    /**
     * Each code carries a readable description in msg.
     */
    public enum CommandErrorCode {
        RETRY_LIMIT_REACHED("Retry Limit Reached"),
        NO_NETWORK("No Network Connection"),
        DEVICE_CONNECTION_FAILED("Couldn't Connect To Device");
        CommandErrorCode(String msg) {
            this.msg = msg;
        }

        public String msg;
    }

    /**
     * getMessage returns the message field, which stays empty unless a caller sets it; the
     * readable text is in errorCode.msg.
     */
    public final class CommandExecutionException extends Exception {
        public String message = "";
        public CommandErrorCode errorCode;

        public CommandExecutionException(CommandErrorCode errorCode) {
            this.errorCode = errorCode;
        }

        @Override
        public final String getMessage() {
            return message;
        }
    }

}
