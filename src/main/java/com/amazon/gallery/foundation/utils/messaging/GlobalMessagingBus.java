package com.amazon.gallery.foundation.utils.messaging;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

/**
 * Singleton to expose common application-wide communication. This is just
 * an event bus provided by Otto.
 */
public final class GlobalMessagingBus {

    /**
     * ThreadEnforcer.ANY lets register, unregister and post be called from any thread.
     */
    private static final Bus bus = new Bus(ThreadEnforcer.ANY);

    public static void register(final Object o) {
        final Bus bus = GlobalMessagingBus.bus;
        if (o == null) {
            throw new NullPointerException("Object to register must not be null.");
        }
        // Otto's register finds the producers and subscribers, and feeds the new subscribers the
        // values of the producers already registered.
        bus.register(o);
    }

    /**
     * Throws if any producer or handler of o is not registered. Types handled before the throw
     * have already been removed.
     */
    public static void unregister(final Object o) {
        final Bus bus = GlobalMessagingBus.bus;
        if (o == null) {
            throw new NullPointerException("Object to unregister must not be null.");
        }
        bus.unregister(o);
    }

    /**
     * Delivery is done by Otto's post on the calling thread.
     */
    public static void post(final Object o) {
        bus.post(o);
    }
}
