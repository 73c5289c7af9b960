/*
 * Checked exception holding only a message, with no cause attached.
 */
package com.amazon.photos.services;

/**
 * The device, or the photo service on it, could not be reached.
 */
public class DeviceConnectionException extends Exception {
    public DeviceConnectionException(String message) {
        super(message);
    }
}
