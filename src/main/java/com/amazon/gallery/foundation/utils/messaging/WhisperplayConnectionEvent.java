/*
 * Carries two final flags, set once by the constructor: whether a device is available and whether
 * it is connected.
 */
package com.amazon.gallery.foundation.utils.messaging;

/**
 * Encapsulates device connectivity availability and connection changes
 */
public final class WhisperplayConnectionEvent {

    public final boolean deviceAvailable;
    public final boolean deviceConnected;

    public WhisperplayConnectionEvent(final boolean deviceAvailable,
            final boolean deviceConnected) {
        this.deviceAvailable = deviceAvailable;
        this.deviceConnected = deviceConnected;
    }
}
