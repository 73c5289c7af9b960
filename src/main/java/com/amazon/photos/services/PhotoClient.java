package com.amazon.photos.services;

import org.apache.thrift.TException;
import org.apache.thrift.transport.TTransportException;

/**
 * Wraps the photo service client over a {@link GenericTransport}. Each call opens the
 * connection if needed and, on a transport error, reconnects once and retries the call.
 */
public class PhotoClient {
    private static final String TAG = PhotoClient.class.getSimpleName();

    public String deviceUUID;
    public final String getDeviceUUID() {
        return deviceUUID;
    }

    private boolean isOpen = false;

    private PhotoService.Iface client = null;
    GenericTransport transport;

    AddPhoto mostRecentPhoto;

    /**
     * Constructs a service client.
     *
     * Transports are swappable as long as they implement {@link GenericTransport}.
     *
     * @param deviceUUID The unique device ID for this transport.
     * @param transport The actual transport
     */
    public PhotoClient(String deviceUUID, GenericTransport transport) {
        this.deviceUUID = deviceUUID;
        this.transport = transport;
    }

    /**
     * Asks the transport for a client only when not yet open. A null client counts as failure: a
     * TException is thrown and isOpen keeps its previous value.
     */
    private synchronized void open() throws TException {
        if (!isOpen) {
            this.client = transport.open();
        }

        if (this.client == null) {
            throw new TException("Failed to open connection!");
        } else {
            isOpen = true;
        }
    }

    /**
     * This is the single retry path: close, then reopen. If reopening fails, the TException
     * reaches the caller and no further attempt is made.
     */
    private synchronized PhotoService.Iface resetConnection(TTransportException e) throws TException {
        Logger.dx(TAG, "Reset connection on error", e);
        close();
        open();
        return client;
    }

    /**
     * Clearing client makes the next getClient open a new connection.
     */
    public final synchronized void close() {
        isOpen = false;
        client = null;

        transport.close();
    }

    public final synchronized AddPhoto getMostRecentPhoto() throws TException {
        PhotoService.Iface c = getClient();

        try {
            return c.getMostRecentAddPhoto();
        } catch (TTransportException e) {
            c = resetConnection(e);
            return c.getMostRecentAddPhoto();
        }
    }

    public final synchronized int getMaxDisplayImageSize() throws TException {
        PhotoService.Iface c = getClient();

        try {
            return c.getMaxDisplayImageSize();
        } catch (TTransportException e) {
            c = resetConnection(e);
            return c.getMaxDisplayImageSize();
        }
    }

    private synchronized PhotoService.Iface getClient() throws TException {
        if (this.client == null) {
            open();
        }

        return this.client;
    }

    /**
     * Add a photo and remember it as the most recent one.
     *
     * Returns the result reported by the service.
     */
    public final synchronized boolean addPhoto(AddPhoto photo) throws TException {
        PhotoService.Iface c = getClient();

        // The photo is recorded before the call, so it is kept even when the call throws.
        mostRecentPhoto = photo;

        try {
            return c.addPhoto(photo);
        } catch (TTransportException e) {
            c = resetConnection(e);
            return c.addPhoto(photo);
        }
    }

    public final synchronized void playVideo() throws TException {
        PhotoService.Iface c = getClient();

        try {
            c.playVideo();
        } catch (TTransportException e) {
            c = resetConnection(e);
            c.playVideo();
        }
    }

    public final synchronized void pauseVideo() throws TException {
        PhotoService.Iface c = getClient();

        try {
            c.pauseVideo();
        } catch (TTransportException e) {
            c = resetConnection(e);
            c.pauseVideo();
        }
    }

    /**
     * This method is synchronized, like most calls here, so the remote call itself runs under the
     * lock.
     */
    public final synchronized void seek(int position) throws TException {
        PhotoService.Iface c = getClient();

        try {
            c.seek(position);
        } catch (TTransportException e) {
            c = resetConnection(e);
            c.seek(position);
        }
    }

    public final synchronized void startSlideshow() throws TException {
        PhotoService.Iface c = getClient();

        try {
            c.startSlideshow();
        } catch (TTransportException e) {
            c = resetConnection(e);
            c.startSlideshow();
        }
    }

    public final synchronized void stopSlideshow() throws TException {
        PhotoService.Iface c = getClient();

        try {
            c.stopSlideshow();
        } catch (TTransportException e) {
            c = resetConnection(e);
            c.stopSlideshow();
        }
    }

    public final synchronized void onConnect(String deviceUUID) throws TException {
        PhotoService.Iface c = getClient();

        try {
            c.onConnect(deviceUUID);
        } catch (TTransportException e) {
            c = resetConnection(e);
            c.onConnect(deviceUUID);
        }
    }

    /**
     * This method is synchronized as well, so the remote call runs under the lock, as in
     * seek.
     */
    public final synchronized boolean heartbeat(String deviceUUID) throws TException {
        PhotoService.Iface c = getClient();

        try {
            return c.heartbeat(deviceUUID);
        } catch (TTransportException e) {
            c = resetConnection(e);
            return c.heartbeat(deviceUUID);
        }
    }

    public final synchronized void setRepeatActive(boolean active) throws TException {
        PhotoService.Iface c = getClient();

        try {
            c.setRepeatActive(active);
        } catch (TTransportException e) {
            c = resetConnection(e);
            c.setRepeatActive(active);
        }
    }

}
