/*
 * Callback that puts a service in the foreground for a sync, given that sync's version number.
 */
package com.amazon.gallery.framework.network.watchdog;

import android.app.Service;

/**
 * Keeps the upload service in the foreground while a sync of the given version uploads.
 */
public interface ForegroundServiceHandler {
    void startForeground(Service service, int syncVersion);
}
