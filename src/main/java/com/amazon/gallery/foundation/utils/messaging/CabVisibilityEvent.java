package com.amazon.gallery.foundation.utils.messaging;

/**
 * Messaging event to show or hide the CAB.
 */
public final class CabVisibilityEvent {

    /**
     * True asks subscribers to show the CAB, false to hide it.
     */
    public final boolean show;

    public CabVisibilityEvent(final boolean show) {
        this.show = show;
    }
}
