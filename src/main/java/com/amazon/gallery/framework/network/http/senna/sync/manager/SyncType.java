/*
 * Marks a sync as foreground or background, which decides which kind of network access a sync task
 * asks for.
 */
package com.amazon.gallery.framework.network.http.senna.sync.manager;

/**
 * Whether a sync runs for a user who waits for it, or in the background.
 */
public enum SyncType {
    FOREGROUND,
    BACKGROUND;

    public boolean isForeground() {
        return this == FOREGROUND;
    }
}
