package com.amazon.gallery.foundation.utils.messaging;

/**
 * Event for any controllers that need to be notified of rotation changes.
 */
public final class RotationChangeEvent {

    /**
     * Holds the constructor argument unchanged, with no range applied.
     */
    public final int orientation;

    public RotationChangeEvent(final int orientation) {
        this.orientation = orientation;
    }
}
