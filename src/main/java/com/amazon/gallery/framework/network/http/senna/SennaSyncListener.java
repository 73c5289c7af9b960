/*
 * Callback with no arguments, called when the first cloud sync has finished.
 */
package com.amazon.gallery.framework.network.http.senna;

/**
 * Told when the first sync of the app's cloud content has completed.
 */
public interface SennaSyncListener {
    void onFirstSyncCompleted();
}
