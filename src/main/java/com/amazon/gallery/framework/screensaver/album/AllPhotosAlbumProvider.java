/*
 * Provider for the "ALLPHOTOS" album. It passes that key to the base so containsAlbumKey matches
 * the key AllPhotosAlbum sets, and it supplies that album type for the base's cover and count
 * query.
 */
package com.amazon.gallery.framework.screensaver.album;

import android.content.Context;

import com.amazon.gallery.framework.data.dao.SortOrder;
import com.amazon.gallery.framework.data.dao.SortTypeDao;
import com.amazon.gallery.framework.data.dao.mediaitem.MediaItemDao;
import com.amazon.gallery.framework.model.media.MediaItem;

import java.util.List;

public final class AllPhotosAlbumProvider extends StaticNamedAlbumProvider {
    public AllPhotosAlbumProvider(Context context, MediaItemDao mediaItemDao, SortTypeDao sortTypeDao) {
        super(context, "ALLPHOTOS", mediaItemDao, sortTypeDao);
    }

    protected final PhotosAlbum createPhotosAlbum(MediaItem coverItem, int size) {
        return new AllPhotosAlbum(this.context, coverItem, size);
    }

    /**
     * The id is not checked here. The order is random on request; otherwise it is the order saved
     * under the "all" sort type.
     */
    public final List<MediaItem> getMediaItems(String albumId, boolean useRandomOrder) {
        return (List) this.mediaItemDao.getAllItems(
                useRandomOrder ? SortOrder.RANDOM_ORDER : this.sortTypeDao.getSortTypeById("all").getSortOrder()
        ).iterator();
    }
}
