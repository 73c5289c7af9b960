/*
 * Fixed album for the whole library, keyed "ALLPHOTOS" and named from a string resource.
 * isValidPreference answers false, unlike tag albums.
 */
package com.amazon.gallery.framework.screensaver.album;

import android.content.Context;

import com.amazon.gallery.framework.model.media.MediaItem;
import com.amazon.photos.R;

public final class AllPhotosAlbum extends PhotosAlbum {
    public AllPhotosAlbum(Context context, MediaItem coverItem, int size) {
        this.name = context.getString(R.string.adrive_gallery_common_breadcrumb_all_photos);
        this.key = "ALLPHOTOS";
        this.coverItem = coverItem;
        this.numPhotos = size;
    }

    public final boolean isValidPreference() {
        return false;
    }
}
