/*
 * Provider for the "CAMERAROLL" album. The key it passes to the base equals the one
 * CameraRollAlbum sets, so key checks in the base agree. Its media list holds only items with the
 * camera property, ordered randomly or by the "camera_roll" sort type.
 */
package com.amazon.gallery.framework.screensaver.album;

import android.content.Context;

import com.amazon.gallery.framework.data.dao.SortOrder;
import com.amazon.gallery.framework.data.dao.SortTypeDao;
import com.amazon.gallery.framework.data.dao.mediaitem.MediaItemDao;
import com.amazon.gallery.framework.model.media.CommonMediaProperty;
import com.amazon.gallery.framework.model.media.MediaItem;

import java.util.List;

public final class CameraRollAlbumProvider extends StaticNamedAlbumProvider {
    public CameraRollAlbumProvider(Context context, MediaItemDao mediaItemDao, SortTypeDao sortTypeDao) {
        super(context, "CAMERAROLL", mediaItemDao, sortTypeDao);
    }

    protected final PhotosAlbum createPhotosAlbum(MediaItem coverItem, int size) {
        return new CameraRollAlbum(this.context, coverItem, size);
    }

    /**
     * albumId is not checked; ScreenSaverAlbumProvider calls this only after containsAlbumKey has
     * matched.
     */
    public final List<MediaItem> getMediaItems(String albumId, boolean useRandomOrder) {
        return (List) this.mediaItemDao.getItemsByProperty(
                CommonMediaProperty.CAMERA,
                useRandomOrder ? SortOrder.RANDOM_ORDER : this.sortTypeDao.getSortTypeById("camera_roll").getSortOrder()
        ).iterator();
    }
}
