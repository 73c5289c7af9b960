/*
 * Texture resource for a media item whose key is the item's object ID, so resources for the same
 * item produce equal keys.
 */
package com.amazon.gallery.framework.gallery;

import com.amazon.gallery.foundation.gfx.texture.TextureResource;
import com.amazon.gallery.framework.model.media.MediaItem;

public final class MediaTextureResource implements TextureResource {
    MediaItem mediaItem;

    @Override
    public final Object getTextureKey() {
        return mediaItem.getObjectId();
    }

    public MediaTextureResource(MediaItem mediaItem) {
        this.mediaItem = mediaItem;
    }
}
