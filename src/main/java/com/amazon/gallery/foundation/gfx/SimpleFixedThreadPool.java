/*
 * Holds two threads built by the subclass's newThread, then starts or interrupts them together.
 */
package com.amazon.gallery.foundation.gfx;

import java.util.ArrayList;
import java.util.List;

public abstract class SimpleFixedThreadPool {

    private final static int size = 2;
    final List<Thread> threads = new ArrayList<Thread>(size);

    public SimpleFixedThreadPool() {
        // newThread runs here, before any subclass constructor body, so it must not rely on
        // subclass fields.
        for (int i = 0; i < size; ++i) {
            threads.add(newThread());
        }
    }

    protected abstract Thread newThread();

    public final void start() {
        for (Thread thread : threads) {
            thread.start();
        }
    }

    public final void interrupt() {
        for (Thread thread : threads) {
            thread.interrupt();
        }
    }

}
