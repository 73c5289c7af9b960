/*
 * Shared state for fixed albums. Subclass constructors fill the name, key, cover and count, and
 * the final getters here only return them.
 */
package com.amazon.gallery.framework.screensaver.album;

import com.amazon.gallery.framework.model.media.MediaItem;

public abstract class PhotosAlbum implements ScreenSaverAlbum {
    protected MediaItem coverItem;
    protected String key;
    protected String name;
    protected int numPhotos;

    public final String getName() {
        return this.name;
    }

    public final String getKey() {
        return this.key;
    }

    public final int getCount() {
        return this.numPhotos;
    }
}
