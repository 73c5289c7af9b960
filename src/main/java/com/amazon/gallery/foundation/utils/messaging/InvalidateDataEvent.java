package com.amazon.gallery.foundation.utils.messaging;

/**
 * Encapsulates events to invalidate the underlying data for a view
 * when the underlying dataset has changed, but the view itself is static.
 */
public final class InvalidateDataEvent {

    /**
     * Always false, since the only constructor creates a soft reset.
     */
    private final boolean hardReset;

    /**
     * Creates a soft (not hard) reset event.
     */
    public InvalidateDataEvent() {
        hardReset = false;
    }

}
