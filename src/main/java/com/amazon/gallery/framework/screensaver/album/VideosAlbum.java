/*
 * Fixed album keyed "VIDEOS" with a localized name. isValidPreference answers false, like the
 * other fixed albums.
 */
package com.amazon.gallery.framework.screensaver.album;

import android.content.Context;

import com.amazon.gallery.framework.model.media.MediaItem;
import com.amazon.photos.R;

public final class VideosAlbum extends PhotosAlbum {
    public VideosAlbum(Context context, MediaItem coverItem, int size) {
        this.name = context.getString(R.string.adrive_gallery_common_breadcrumb_videos);
        this.key = "VIDEOS";
        this.coverItem = coverItem;
        this.numPhotos = size;
    }

    public final boolean isValidPreference() {
        return false;
    }
}
