/*
 * Pairs a URI with a caller-chosen key; the key, not the URI, identifies the texture.
 */
package com.amazon.gallery.foundation.gfx.texture;

import android.net.Uri;

public class UriResource implements TextureResource {

    public final Uri uri;
    public final Object key;

    public UriResource(Object key, Uri uri) {
        this.key = key;
        this.uri = uri;
    }

    @Override
    public final Object getTextureKey() {
        return key;
    }
}
