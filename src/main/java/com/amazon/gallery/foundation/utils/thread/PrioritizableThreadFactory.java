/*
 * Thread factory that remembers, through weak references, every thread it made, so that
 * setPriorities can change all of them at once. newThread and setPriorities both synchronize on
 * the factory, so the list is never walked while it grows.
 */
package com.amazon.gallery.foundation.utils.thread;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.lang.ref.WeakReference;

/**
 * A {@link NamedThreadFactory} that can change the priority of the threads it made.
 */
public class PrioritizableThreadFactory extends NamedThreadFactory {

    /**
     * Weak references let threads that are finished and unreferenced be collected. setPriorities
     * prunes their cleared entries as it walks the list.
     */
    private final List<WeakReference<Thread>> threads = new ArrayList<WeakReference<Thread>>();

    public PrioritizableThreadFactory(String namePrefix, int priority) {
        super(namePrefix, priority);
    }

    @Override
    public synchronized Thread newThread(Runnable runnable) {
        Thread thread = super.newThread(runnable);
        threads.add(new WeakReference<Thread>(thread));
        return thread;
    }

    /** Sets the priority of the threads made so far and of those made later. */
    public synchronized void setPriorities(int priority) {
        this.priority = priority;
        for (Iterator<WeakReference<Thread>> it = threads.iterator(); it.hasNext();) {
            Thread thread = it.next().get();
            if (thread == null) {
                it.remove();
            } else {
                thread.setPriority(priority);
            }
        }
    }
}
