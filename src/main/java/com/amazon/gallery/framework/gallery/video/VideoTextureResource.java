package com.amazon.gallery.framework.gallery.video;

import android.net.Uri;

import com.amazon.gallery.foundation.gfx.texture.TextureResource;
import com.amazon.gallery.framework.model.ObjectID;

/**
 * The texture key is the uri. Both fields are set within the package, and VideoTextureSource
 * reads objectId directly.
 */
public final class VideoTextureResource implements TextureResource {
    ObjectID objectId;
    Uri uri;

    @Override
    public final Object getTextureKey() {
        return uri;
    }
}
