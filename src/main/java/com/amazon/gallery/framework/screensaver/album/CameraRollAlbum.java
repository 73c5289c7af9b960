/*
 * Fixed album for camera items, keyed "CAMERAROLL" with a localized name. isValidPreference
 * answers false, as for the other fixed albums.
 */
package com.amazon.gallery.framework.screensaver.album;

import android.content.Context;

import com.amazon.gallery.framework.model.media.MediaItem;
import com.amazon.photos.R;

public final class CameraRollAlbum extends PhotosAlbum {
    public CameraRollAlbum(Context context, MediaItem coverItem, int size) {
        this.name = context.getString(R.string.adrive_gallery_common_dir_camera);
        this.key = "CAMERAROLL";
        this.coverItem = coverItem;
        this.numPhotos = size;
    }

    public final boolean isValidPreference() {
        return false;
    }
}
