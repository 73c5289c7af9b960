/*
 * Carries everything needed to send one item to a connected device: the target device, the
 * `addPhoto` payload, the connection manager, the item and its media type, and whether to stop a
 * running slideshow first. `PhotoFlinger` reads these fields on its worker thread.
 */
package com.amazon.gallery.whisperplay.fling;

import com.amazon.gallery.framework.data.senna.SennaMediaType;
import com.amazon.gallery.framework.model.media.MediaItem;
import com.amazon.photos.services.AddPhoto;
import com.amazon.photos.services.connection.client.ClientConnectionManager;
import com.amazon.whisperlink.service.Device;

/**
 * Wraps up all the context needed to send an addPhoto call
 * Currently, the imageUrls are only known upon delivery
 */
public final class FlingRequest {
    public final Device connectedDevice;
    /**
     * The reference is final, but `PhotoFlinger` writes the photo and thumbnail URLs into this
     * payload while sending.
     */
    public final AddPhoto addPhoto;
    public final ClientConnectionManager clientConnectionManager;
    public final MediaItem mediaItem;
    public final SennaMediaType mediaType;
    /**
     * When true, the sender asks the device to stop its slideshow before sending this item.
     */
    public final boolean stopSlideshow;

    public FlingRequest(AddPhoto addPhoto, ClientConnectionManager clientConnectionManager, Device connectedDevice, SennaMediaType mediaType, MediaItem mediaItem, boolean shouldStopSlideshow) {
        this.addPhoto = addPhoto;
        this.clientConnectionManager = clientConnectionManager;
        this.connectedDevice = connectedDevice;
        this.mediaType = mediaType;
        this.mediaItem = mediaItem;
        this.stopSlideshow = shouldStopSlideshow;
    }
}
