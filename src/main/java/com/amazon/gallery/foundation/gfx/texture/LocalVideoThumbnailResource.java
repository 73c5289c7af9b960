/*
 * Carries the key, local path and name of a video thumbnail request as final fields; getTextureKey
 * returns the supplied key unchanged.
 */
package com.amazon.gallery.foundation.gfx.texture;

/**
 * Texture resource definition for local video thumbnail.
 */
public final class LocalVideoThumbnailResource implements TextureResource {

    public final Object key;
    public final String localPath;
    public final String name;

    public LocalVideoThumbnailResource(final Object key, final String localPath, final String name) {
        this.key = key;
        this.localPath = localPath;
        this.name = name;
    }

    @Override
    public Object getTextureKey() {
        return key;
    }
}
