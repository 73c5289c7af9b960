/*
 * Two-method callback; NetworkStore's loadContent calls exactly one of them for each load it
 * completes.
 */
package com.amazon.gallery.framework.network.disk;

/**
 * Told whether a media item's content reached the disk store.
 */
public interface ContentLoadCallback {
    void onContentLoadSuccess();

    void onContentLoadFailure();
}
