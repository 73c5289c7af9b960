/*
 * Thread factory that names each thread with the prefix, a dash and a counter starting at 1, and
 * gives it the priority current when the thread is made.
 */
package com.amazon.gallery.foundation.utils.thread;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Creates threads named after a prefix and a running number, with the given priority.
 */
public class NamedThreadFactory implements ThreadFactory {

    private final String namePrefix;
    /**
     * Atomic, so concurrent newThread calls never get the same number. With the prefix "decode"
     * the threads are decode-1, decode-2, and so on.
     */
    private final AtomicInteger threadNumber = new AtomicInteger(1);
    /**
     * Volatile and protected so that a subclass can change it and threads made later read the new
     * value.
     */
    protected volatile int priority;

    public NamedThreadFactory(String namePrefix) {
        this(namePrefix, Thread.NORM_PRIORITY);
    }

    public NamedThreadFactory(String namePrefix, int priority) {
        this.namePrefix = namePrefix;
        this.priority = priority;
    }

    @Override
    public Thread newThread(Runnable runnable) {
        Thread thread = new Thread(runnable, namePrefix + "-" + threadNumber.getAndIncrement());
        thread.setPriority(priority);
        return thread;
    }
}
