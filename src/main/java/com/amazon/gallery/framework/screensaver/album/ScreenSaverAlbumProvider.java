/*
 * Front for all screen saver albums. It keeps the fixed-album providers and the tag provider in
 * one list and routes each lookup to the first provider that recognises the album id. Change
 * events from the all-photos and tag providers are relayed to every listener registered here, and
 * so is an account registration. An account deregistration makes each provider notify its own
 * observers.
 */
package com.amazon.gallery.framework.screensaver.album;

import android.content.Context;
import android.os.AsyncTask;

import com.amazon.gallery.framework.data.account.AccountChangeListener;
import com.amazon.gallery.framework.data.dao.SortTypeDao;
import com.amazon.gallery.framework.data.dao.mediaitem.MediaItemDao;
import com.amazon.gallery.framework.data.dao.tag.TagDao;
import com.amazon.gallery.framework.model.media.MediaItem;
import com.amazon.gallery.framework.network.http.senna.CoverIdWarehouse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicBoolean;

public class ScreenSaverAlbumProvider implements AccountChangeListener {
    private static final String TAG = ScreenSaverAlbumProvider.class.getName();
    /**
     * A copy-on-write set lets listeners be added or removed while a notification loop runs.
     * Adding the same listener twice has no effect.
     */
    private final Set<OnAlbumCollectionChangeListener> albumsChangeListeners = new CopyOnWriteArraySet();
    private final List<AlbumProvider> albumProviders;
    /**
     * Returned by getAlbum when no provider yields an album. It is volatile so that reads on any
     * thread see the latest value.
     */
    private volatile ScreenSaverAlbum defaultAlbum;
    private final AtomicBoolean hasLoaded;
    private final TagAlbumProvider tagAlbumProvider;

    public interface OnAlbumCollectionChangeListener {
        void onAlbumCollectionChange();
    }

    public interface AlbumLoadCallback {
        void onAlbumLoad(ScreenSaverAlbum screenSaverAlbum);
    }

    private final class AlbumLoader extends AsyncTask<Void, Void, Void> {
        private AlbumLoader() {
        }

        /**
         * This runs on a background thread, so listeners are called off the main thread and have
         * to hand any view work to the main thread themselves.
         */
        protected final Void doInBackground(Void... v) {
            ScreenSaverAlbumProvider.this.hasLoaded.set(true);
            for (OnAlbumCollectionChangeListener listener : ScreenSaverAlbumProvider.this.albumsChangeListeners) {
                listener.onAlbumCollectionChange();
            }
            return null;
        }
    }

    public static boolean shouldUseDefaultAlbum() {
        return false;
    }

    public ScreenSaverAlbumProvider(Context context, MediaItemDao mediaItemDao, TagDao tagDao, CoverIdWarehouse coverIdWarehouse, SortTypeDao sortTypeDao) {
        this.hasLoaded = new AtomicBoolean(false);
        this.albumProviders = new ArrayList();
        // List order sets lookup priority: all photos, videos, camera roll, then tags. getAlbum
        // and getMediaItems stop at the first provider whose containsAlbumKey matches.
        AllPhotosAlbumProvider allPhotosAlbumProvider = new AllPhotosAlbumProvider(context, mediaItemDao, sortTypeDao);
        this.albumProviders.add(allPhotosAlbumProvider);
        this.albumProviders.add(new VideosAlbumProvider(context, mediaItemDao, sortTypeDao));
        this.albumProviders.add(new CameraRollAlbumProvider(context, mediaItemDao, sortTypeDao));
        this.tagAlbumProvider = new TagAlbumProvider(context, mediaItemDao, tagDao, coverIdWarehouse, sortTypeDao);
        this.albumProviders.add(this.tagAlbumProvider);
        // Only these two providers are wired to the listeners here, so a change seen only by
        // another provider is not relayed.
        allPhotosAlbumProvider.registerOnAlbumCollectionChange(new OnAlbumProviderDataChange() {
            public void onAlbumProviderDataChange() {
                for (OnAlbumCollectionChangeListener listener : ScreenSaverAlbumProvider.this.albumsChangeListeners) {
                    listener.onAlbumCollectionChange();
                }
            }
        });
        this.tagAlbumProvider.registerOnAlbumCollectionChange(new OnAlbumProviderDataChange() {
            public void onAlbumProviderDataChange() {
                for (OnAlbumCollectionChangeListener listener : ScreenSaverAlbumProvider.this.albumsChangeListeners) {
                    listener.onAlbumCollectionChange();
                }
            }
        });
    }

    public final void getAlbums(AlbumLoadCallback callback) {
        for (AlbumProvider albumProvider : this.albumProviders) {
            // Tag albums are loaded after every other provider's, whatever their place in the
            // list, so fixed albums are always reported first.
            if (albumProvider != this.tagAlbumProvider) {
                albumProvider.loadAlbums(callback);
            }
        }
        this.tagAlbumProvider.loadAlbums(callback);
    }

    public final ScreenSaverAlbum getAlbum(String albumId) {
        ScreenSaverAlbum album = null;
        for (AlbumProvider albumProvider : this.albumProviders) {
            if (albumProvider.containsAlbumKey(albumId)) {
                album = albumProvider.getAlbum(albumId);
                break;
            }
        }
        // This branch is also taken when the matching provider itself returns null, as for an
        // all-photos key with an empty library.
        if (album == null) {
            album = this.defaultAlbum;
        }
        return album;
    }

    public final List<MediaItem> getMediaItems(String albumId, boolean useRandomOrder) {
        for (AlbumProvider albumProvider : this.albumProviders) {
            if (albumProvider.containsAlbumKey(albumId)) {
                return albumProvider.getMediaItems(albumId, useRandomOrder);
            }
        }
        // An id that no provider recognises, including one that does not parse as a tag id, gives
        // an empty list.
        return Collections.emptyList();
    }

    public final void registerOnAlbumsChangeListener(OnAlbumCollectionChangeListener listener) {
        this.albumsChangeListeners.add(listener);
    }

    public final void unregisterOnAlbumChangeListener(OnAlbumCollectionChangeListener listener) {
        this.albumsChangeListeners.remove(listener);
    }

    public final void onAccountRegistered() {
        // Each registration starts a new loader task; the empty Void array only fills the varargs
        // parameter.
        new AlbumLoader().execute(new Void[0]);
    }

    public final void onAccountDeregistered() {
        for (AlbumProvider albumProvider : this.albumProviders) {
            albumProvider.clearAlbums();
        }
    }
}
