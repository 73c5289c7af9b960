/*
 * Keeps at most one running sync task per key. acquire blocks on this object's monitor until the
 * key is free; release frees the key and wakes every waiter, and each waiter then checks its own
 * key again.
 */
package com.amazon.gallery.framework.network.http.senna.sync.manager;

import java.util.HashSet;
import java.util.Set;

/**
 * Lets the sync tasks of one key run one at a time: a task waits while another holds its key.
 */
public final class SyncSemaphore {
    private final Set<SyncKey> heldKeys = new HashSet<SyncKey>();

    public synchronized void acquire(SyncKey key) throws InterruptedException {
        // This is a loop rather than an if, because after notifyAll another waiter may have taken
        // the same key first.
        while (heldKeys.contains(key)) {
            wait();
        }
        heldKeys.add(key);
    }

    public synchronized void release(SyncKey key) {
        heldKeys.remove(key);
        notifyAll();
    }
}
