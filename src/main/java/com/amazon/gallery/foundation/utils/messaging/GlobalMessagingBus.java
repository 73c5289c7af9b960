package com.amazon.gallery.foundation.utils.messaging;

import com.squareup.otto.Bus;
import com.squareup.otto.EventHandler;
import com.squareup.otto.EventProducer;
import com.squareup.otto.ThreadEnforcer;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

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
        bus.enforcer.enforce(bus);

        // Register producers and feed their results to already registered handlers
        final Map foundProducers = bus.handlerFinder.findAllProducers(o);
        for (final Class type : (Set<Class>) foundProducers.keySet()) {
            final EventProducer producer = (EventProducer) foundProducers.get(type);
            // putIfAbsent keeps the check and insert atomic. A second producer for a type throws,
            // but producers already added in this loop stay registered.
            final EventProducer previousProducer = bus.producersByType.putIfAbsent(type, producer);
            if (previousProducer != null) {
                throw new IllegalArgumentException("Producer method for type " + type + " found on type "
                        + String.valueOf(producer.target.getClass()) + ", but already registered by type "
                        + String.valueOf(previousProducer.target.getClass()) + ".");
            }
            // Subscribers already registered immediately get the new producer's value.
            final Set<EventHandler> handlers = bus.handlersByType.get(type);
            if (handlers != null && !handlers.isEmpty()) {
                for (final EventHandler handler : handlers) {
                    Bus.dispatchProducerResultToHandler(handler, producer);
                }
            }
        }

        // Register handlers
        final Map foundHandlers = bus.handlerFinder.findAllSubscribers(o);
        for (final Class type : (Set<Class>) foundHandlers.keySet()) {
            // If another thread stores a set first, putIfAbsent returns that set and it is used.
            // The set ignores duplicate handlers.
            Set handlers = bus.handlersByType.get(type);
            if (handlers == null) {
                final Set<EventHandler> newHandlers = new CopyOnWriteArraySet<>();
                handlers = bus.handlersByType.putIfAbsent(type, newHandlers);
                if (handlers == null) {
                    handlers = newHandlers;
                }
            }
            handlers.addAll((Set) foundHandlers.get(type));
        }

        // Feed the new handlers with results of existing producers
        for (final Map.Entry entry : (Set<Map.Entry>) foundHandlers.entrySet()) {
            final Class type = (Class) entry.getKey();
            final EventProducer producer = bus.producersByType.get(type);
            if (producer != null && producer.valid) {
                for (final EventHandler handler : (Set<EventHandler>) entry.getValue()) {
                    if (!producer.valid) {
                        break;
                    }
                    if (handler.valid) {
                        Bus.dispatchProducerResultToHandler(handler, producer);
                    }
                }
            }
        }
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
        bus.enforcer.enforce(bus);

        for (final Map.Entry entry : bus.handlerFinder.findAllProducers(o).entrySet()) {
            final Class type = (Class) entry.getKey();
            final EventProducer registeredProducer = bus.producersByType.get(type);
            final EventProducer producer = (EventProducer) entry.getValue();
            if (producer == null || !producer.equals(registeredProducer)) {
                throw new IllegalArgumentException("Missing event producer for an annotated method. Is "
                        + String.valueOf(o.getClass()) + " registered?");
            }
            // The removed producer is marked invalid, which the register loop checks before
            // dispatching.
            bus.producersByType.remove(type).valid = false;
        }

        for (final Map.Entry entry : bus.handlerFinder.findAllSubscribers(o).entrySet()) {
            final Set<EventHandler> handlersForEventType = bus.getHandlersForEventType((Class) entry.getKey());
            final Collection handlers = (Collection) entry.getValue();
            if (handlersForEventType == null || !handlersForEventType.containsAll(handlers)) {
                throw new IllegalArgumentException("Missing event handler for an annotated method. Is "
                        + String.valueOf(o.getClass()) + " registered?");
            }
            // Handlers are flagged invalid before removal, and the register loop skips invalid
            // handlers.
            for (final EventHandler handler : handlersForEventType) {
                if (handlers.contains(handler)) {
                    handler.valid = false;
                }
            }
            handlersForEventType.removeAll(handlers);
        }
    }

    /**
     * Delivery is done by Otto's post on the calling thread.
     */
    public static void post(final Object o) {
        bus.post(o);
    }
}
