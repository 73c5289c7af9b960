package com.amazon.gallery.foundation.utils.messaging;

/**
 * Messaging event to push a CAB of the given class into view.
 */
public final class PushActiveCabEvent {

    /**
     * Holds the class of the CAB to push, not an instance.
     */
    public final Class cabToPush;

    public PushActiveCabEvent(final Class cabPushedClass) {
        cabToPush = cabPushedClass;
    }
}
