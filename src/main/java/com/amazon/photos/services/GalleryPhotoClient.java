/*
 * Adds nothing to PhotoClient here; the device id and transport pass straight to its constructor.
 */
package com.amazon.photos.services;

/**
 * The gallery's client of the photo service on a remote device.
 */
public class GalleryPhotoClient extends PhotoClient {
    public GalleryPhotoClient(String deviceUUID, GenericTransport transport) {
        super(deviceUUID, transport);
    }
}
