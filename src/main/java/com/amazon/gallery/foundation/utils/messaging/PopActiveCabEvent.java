package com.amazon.gallery.foundation.utils.messaging;

/**
 * Messaging event to pop the active CAB off the CAB stack.
 */
public final class PopActiveCabEvent {

    public final int numberToPop;

    /**
     * The default pops exactly one CAB, the active one.
     */
    public PopActiveCabEvent() {
        numberToPop = 1;
    }

}
