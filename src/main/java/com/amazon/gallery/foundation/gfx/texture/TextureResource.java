package com.amazon.gallery.foundation.gfx.texture;

/**
 * Describes the data of a texture for a TextureSource.
 */
public interface TextureResource {
    /**
     * The key of the image; textures of one image at different sizes share it.
     */
    Object getTextureKey();
}
