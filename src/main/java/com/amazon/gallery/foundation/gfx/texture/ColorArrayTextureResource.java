package com.amazon.gallery.foundation.gfx.texture;

/**
 * Texture resource to support loading primitives into a texture.
 *
 */
public final class ColorArrayTextureResource implements TextureResource {

    String key;
    /**
     * Held, not copied. The array is read as row-major ARGB ints, width*height of them.
     */
    final int[] colorArray;

    public ColorArrayTextureResource(String key, int[] colorArray) {
        this.key = key;
        this.colorArray = colorArray;
    }

    @Override
    public Object getTextureKey() {
        return key;
    }
}
