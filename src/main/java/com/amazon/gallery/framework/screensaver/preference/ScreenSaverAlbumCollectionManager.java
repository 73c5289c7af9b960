/*
 * Keeps the list of albums the screensaver can offer and tells listeners when that list changes.
 * retrieveAlbumList registers with the album provider once, then reloads on a background task.
 * Each reload collects albums from the provider and keeps the valid, non-empty ones. It then swaps
 * in the new list and notifies every registered listener on that background thread. Later provider
 * change callbacks trigger the same reload, and cleanup unregisters the listener and empties the
 * list.
 */
package com.amazon.gallery.framework.screensaver.preference;

import android.os.AsyncTask;

import com.amazon.gallery.framework.screensaver.album.ScreenSaverAlbum;
import com.amazon.gallery.framework.screensaver.album.ScreenSaverAlbumProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicBoolean;

public final class ScreenSaverAlbumCollectionManager {

    public interface OnAlbumListUpdateListener {
        void onAlbumCollectionUpdate();
    }

    /**
     * When the provider reports a change, the full load runs again against the same provider, so
     * listeners get a fresh list after every album change.
     */
    private final ScreenSaverAlbumProvider.OnAlbumCollectionChangeListener albumsChangeListener =
            new ScreenSaverAlbumProvider.OnAlbumCollectionChangeListener() {
                @Override
                public void onAlbumCollectionChange() {
                    retrieveAlbumList(screenSaverAlbumProvider);
                }
            };

    final ScreenSaverAlbumProvider screenSaverAlbumProvider;
    /**
     * Copy-on-write, so listeners can be added or removed while a background reload iterates over
     * them; adding the same listener twice keeps one copy.
     */
    Set<OnAlbumListUpdateListener> albumsListListeners = new CopyOnWriteArraySet<>();
    /**
     * Starts empty, so readers before the first load see no albums. Each reload assigns a new list
     * rather than changing the old one, and volatile makes the new reference visible to other
     * threads.
     */
    volatile List<ScreenSaverAlbum> data = Collections.emptyList();
    /**
     * Guards against registering the change listener more than once.
     */
    private AtomicBoolean registered = new AtomicBoolean(false);

    public ScreenSaverAlbumCollectionManager(final ScreenSaverAlbumProvider screenSaverAlbumProvider) {
        this.screenSaverAlbumProvider = screenSaverAlbumProvider;
    }

    public void cleanup() {
        synchronized (this) {
            synchronized (this) {
                if (registered.get()) {
                    screenSaverAlbumProvider.unregisterOnAlbumChangeListener(albumsChangeListener);
                }
            }
            // Readers after cleanup see an empty list.
            data = Collections.emptyList();
        }
    }

    private Runnable retrieveAlbumRunnable = new Runnable() {
        @Override
        public void run() {
            final List<ScreenSaverAlbum> screenSaverAlbumList = new ArrayList<>();
            final ScreenSaverAlbumProvider.AlbumLoadCallback callback = new ScreenSaverAlbumProvider.AlbumLoadCallback() {
                @Override
                public void onAlbumLoad(final ScreenSaverAlbum album) {
                    // Albums that are not valid preferences or hold no items are skipped; for
                    // example, an album with count 0 never reaches data.
                    if (album.isValidPreference() && album.getCount() > 0) {
                        screenSaverAlbumList.add(album);
                    }
                }
            };
            screenSaverAlbumProvider.getAlbums(callback);
            // The list is published once getAlbums returns, holding whatever the callback had
            // delivered by then.
            data = screenSaverAlbumList;
            // Listeners are called on the background thread that did the load, not on the main
            // thread.
            for (final OnAlbumListUpdateListener listener : albumsListListeners) {
                listener.onAlbumCollectionUpdate();
            }
        }
    };

    public void retrieveAlbumList(final ScreenSaverAlbumProvider screenSaverAlbumProvider) {
        synchronized (this) {
            // compareAndSet lets only the first caller register, even if several threads call at
            // once.
            if (registered.compareAndSet(false, true)) {
                screenSaverAlbumProvider.registerOnAlbumsChangeListener(albumsChangeListener);
            }
        }

        // The load runs on AsyncTask's default executor, so the caller returns at once.
        AsyncTask.execute(retrieveAlbumRunnable);
    }

}
