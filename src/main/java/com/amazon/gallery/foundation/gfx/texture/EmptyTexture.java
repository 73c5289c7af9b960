/*
 * Provides a 2x2 texture with no pixel data and zero byte size, whose load and destroy do nothing;
 * the no-arg form starts already loaded, and the byte form calls setTextureName instead.
 */
package com.amazon.gallery.foundation.gfx.texture;

import com.amazon.gallery.foundation.gfx.Texture;

/**
 * An "EmptyTexture" is a Texture which stores no image data.
 */
public final class EmptyTexture extends Texture {

    public EmptyTexture() {
        this.isLoaded = true;
        this.width = 2;
        this.height = 2;
    }

    public EmptyTexture(byte ignored) {
        this.setTextureName();
        this.width = 2;
        this.height = 2;
    }

    @Override
    public long getByteSize() {
        return 0;
    }

    @Override
    public void loadTexture() {

    }

    @Override
    public void destroyTexture() {

    }
}
