/*
 * Single shared holder of the current priority focus, which starts at FOR_DECODE and is read
 * through a getter synchronized on the instance.
 */
package com.amazon.gallery.foundation.utils.thread;

import java.util.Observable;

/**
 * Says whether decoding (the UI) or the background services come first. Observers, such as
 * {@link PrioritizableExecutor}, are told the new {@link PriorityFocus} when it changes.
 */
public final class Prioritizer extends Observable {

    public enum PriorityFocus {
        FOR_DECODE,
        FOR_SERVICES
    }

    /**
     * Created eagerly; the private constructor keeps it the only instance.
     */
    private static final Prioritizer INSTANCE = new Prioritizer();

    private PriorityFocus priority = PriorityFocus.FOR_DECODE;

    private Prioritizer() {
    }

    public static Prioritizer getInstance() {
        return INSTANCE;
    }

    public synchronized PriorityFocus getPriority() {
        return priority;
    }
}
