/*
 * Base for providers that each offer one album built from the whole media library. Every lookup
 * rebuilds the album by querying all items under the "all" sort order. It then asks the subclass,
 * through createPhotosAlbum, for the album type that holds that cover and count. Any change to the
 * library's items, and any call to clearAlbums, notifies every registered observer.
 */
package com.amazon.gallery.framework.screensaver.album;

import android.content.Context;

import com.amazon.gallery.framework.data.dao.ChangeList;
import com.amazon.gallery.framework.data.dao.SortOrder;
import com.amazon.gallery.framework.data.dao.SortTypeDao;
import com.amazon.gallery.framework.data.dao.mediaitem.AllMediaItemsObserver;
import com.amazon.gallery.framework.data.dao.mediaitem.MediaItemDao;
import com.amazon.gallery.framework.model.media.MediaItem;
import com.amazon.gallery.framework.model.media.MediaItemCollection;

import java.util.Collections;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public abstract class PhotosAlbumProvider implements AlbumProvider {
    /**
     * A concurrent queue lets observers be added while a notification loop is iterating it.
     */
    protected final Queue<OnAlbumProviderDataChange> albumObservers;
    protected Context context;
    protected MediaItemDao mediaItemDao;
    protected final SortTypeDao sortTypeDao;

    protected abstract PhotosAlbum createPhotosAlbum(MediaItem mediaItem, int i);

    public PhotosAlbumProvider(Context context, MediaItemDao mediaItemDao, SortTypeDao sortTypeDao) {
        this.context = context;
        this.mediaItemDao = mediaItemDao;
        this.sortTypeDao = sortTypeDao;
        this.albumObservers = new ConcurrentLinkedQueue();
        // Any change the DAO reports for its items is forwarded to this provider's observers,
        // whatever the change list contains.
        mediaItemDao.registerAllItemsObserver(new AllMediaItemsObserver() {
            public void onMediaItemCollectionChanged(ChangeList<MediaItem> data) {
                PhotosAlbumProvider.this.notifyAlbumProviderDataChangeListeners();
            }
        });
    }

    private void notifyAlbumProviderDataChangeListeners() {
        for (OnAlbumProviderDataChange observer : this.albumObservers) {
            observer.onAlbumProviderDataChange();
        }
    }

    public final void loadAlbums(ScreenSaverAlbumProvider.AlbumLoadCallback callback) {
        PhotosAlbum album = getAlbum();
        // An empty library yields no album, so the callback is not called for it.
        if (album.getCount() > 0) {
            callback.onAlbumLoad(album);
        }
    }

    private PhotosAlbum getAlbum() {
        // Cover and count always come from all items, whichever subclass builds the album.
        MediaItemCollection allItems = this.mediaItemDao.getAllItems(this.sortTypeDao.getSortTypeById("all").getSortOrder());
        return createPhotosAlbum(allItems.getCoverMediaItem(), allItems.getMediaItems().size());
    }

    public final void registerOnAlbumCollectionChange(OnAlbumProviderDataChange observer) {
        this.albumObservers.add(observer);
    }

    public boolean containsAlbumKey(String albumId) {
        return isPhotosAlbumKey(getAlbum(), albumId);
    }

    public final ScreenSaverAlbum getAlbum(String albumId) {
        PhotosAlbum photosAlbum = getAlbum();
        // Returns null both for an empty library and for any key other than the built album's.
        // ScreenSaverAlbumProvider then falls back to its default album.
        if (photosAlbum.getCount() <= 0 || !isPhotosAlbumKey(photosAlbum, albumId)) {
            return null;
        }
        return photosAlbum;
    }

    public List<MediaItem> getMediaItems(String albumId, boolean useRandomOrder) {
        // Builds the whole album just to read its key, then queries the items a second time.
        if (getAlbum().getKey().equals(albumId)) {
            return useRandomOrder ? this.mediaItemDao.getAllItems(SortOrder.RANDOM_ORDER).getMediaItems() : this.mediaItemDao.getAllItems(this.sortTypeDao.getSortTypeById("all").getSortOrder()).getMediaItems();
        } else {
            return Collections.emptyList();
        }
    }

    public final void clearAlbums() {
        notifyAlbumProviderDataChangeListeners();
    }

    private static boolean isPhotosAlbumKey(PhotosAlbum photosAlbum, String albumId) {
        return photosAlbum.getKey().equals(albumId);
    }
}
