/*
 * Supplies the screen saver's video album: it wraps a media item in a VideosAlbum and fetches
 * video items from the media item store, in random order in shuffle mode and otherwise in the
 * saved video sort order.
 */
package com.amazon.gallery.framework.screensaver.album;

import android.content.Context;

import com.amazon.gallery.framework.data.dao.SortOrder;
import com.amazon.gallery.framework.data.dao.SortTypeDao;
import com.amazon.gallery.framework.data.dao.mediaitem.MediaItemDao;
import com.amazon.gallery.framework.model.media.MediaItem;
import com.amazon.gallery.framework.model.media.MediaType;

import java.util.List;

public final class VideosAlbumProvider extends StaticNamedAlbumProvider {
    public VideosAlbumProvider(Context context, MediaItemDao mediaItemDao, SortTypeDao sortTypeDao) {
        super(context, "VIDEOS", mediaItemDao, sortTypeDao);
    }

    protected final PhotosAlbum createPhotosAlbum(MediaItem item, int size) {
        return new VideosAlbum(this.context, item, size);
    }

    public final List<MediaItem> getMediaItems(String preferredStartingItemId, boolean isShuffleMode) {
        // Shuffle mode overrides the saved setting; otherwise the sort type stored under the id
        // "video" decides the order.
        SortOrder sortOrder = isShuffleMode ? SortOrder.RANDOM_ORDER : this.sortTypeDao.getSortTypeById("video").getSortOrder();
        return (List) this.mediaItemDao.getItemsByMediaType(MediaType.VIDEO, sortOrder).iterator();
    }
}
