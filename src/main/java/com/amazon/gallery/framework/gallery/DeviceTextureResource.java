package com.amazon.gallery.framework.gallery;

import android.net.Uri;

import com.amazon.gallery.foundation.gfx.texture.TextureResource;
import com.amazon.gallery.foundation.gfx.texture.UriResource;
import com.amazon.gallery.framework.model.media.MediaItem;

/**
 * A URI-backed texture resource that also carries the MediaItem it was made for, so package code
 * can reach the item behind the texture.
 */
public final class DeviceTextureResource extends UriResource implements TextureResource {
    /** MediaItem associated with this resource */
    final MediaItem mediaItem;

    /**
     * Creates a {@link DeviceTextureResource} for the specified {@link MediaItem}
     * 
     * @param key Texture key
     * @param uri Uri of the local image
     * @param mediaItem {@link MediaItem} associated with this resource
     */
    public DeviceTextureResource(final Object key, final Uri uri, MediaItem mediaItem) {
        super(key, uri);
        this.mediaItem = mediaItem;
    }
}
