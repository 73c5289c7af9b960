/*
 * Runs media store syncs either on the calling thread or queued on one background thread, never
 * two at once. It also sends media scanner callbacks to one-off listeners that were registered
 * beforehand. Connect listeners are kept in a list and all run on the next connection. Scan
 * listeners are kept by file path and run when the scan of that path completes. Subclasses supply
 * only sync.
 */
package com.amazon.gallery.framework.data.dao.sqlite.mediastore;

import android.media.MediaScannerConnection;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs media store syncs one at a time, on the caller's thread or a background one, and, as the
 * client of the app's media scanner connection, runs the listeners waiting for the connection or
 * for the scan of a file.
 */
public abstract class AbstractMediaStoreSyncProvider implements MediaStoreSyncProvider,
        MediaScannerConnection.MediaScannerConnectionClient {

    /**
     * One worker thread, so queued syncs run one after another in the order they were submitted.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final List<Runnable> connectListeners = new ArrayList<Runnable>();
    private final Map<String, Runnable> scanListeners = new ConcurrentHashMap<String, Runnable>();

    /**
     * Brings the database up to date with the media store.
     */
    protected abstract void sync(boolean notify);

    @Override
    public final void syncMediaStore() {
        syncMediaStore(true, false);
    }

    @Override
    public final void syncMediaStore(boolean notify) {
        syncMediaStore(notify, false);
    }

    @Override
    public final void syncMediaStoreAsync() {
        syncMediaStore(true, true);
    }

    public final void syncMediaStore(final boolean notify, boolean async) {
        if (async) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    syncNow(notify);
                }
            });
        } else {
            syncNow(notify);
        }
    }

    /**
     * Synchronized on this instance, so a sync on the caller's thread and a background sync wait
     * for each other instead of overlapping.
     */
    private synchronized void syncNow(boolean notify) {
        sync(notify);
    }

    /**
     * Runs the listener once, the next time the scanner connects.
     */
    public final void attachOneOffOnConnectListener(Runnable listener) {
        synchronized (connectListeners) {
            connectListeners.add(listener);
        }
    }

    /**
     * Runs the listener once, when the scan of the file at the path completes.
     */
    public final void attachOneOffScanListener(String path, Runnable listener) {
        // One listener per path: attaching another for the same path before its scan completes
        // replaces the earlier one.
        scanListeners.put(path, listener);
    }

    @Override
    public final void onMediaScannerConnected() {
        List<Runnable> listeners;
        synchronized (connectListeners) {
            // Copied and cleared under the lock, then run outside it, so a listener that attaches
            // another connect listener neither blocks nor has it run in this round.
            listeners = new ArrayList<Runnable>(connectListeners);
            connectListeners.clear();
        }
        for (Runnable listener : listeners) {
            listener.run();
        }
    }

    @Override
    public final void onScanCompleted(String path, Uri uri) {
        // Removing the listener before running it makes it one-off; a completed path with no
        // listener is ignored.
        Runnable listener = scanListeners.remove(path);
        if (listener != null) {
            listener.run();
        }
    }
}
