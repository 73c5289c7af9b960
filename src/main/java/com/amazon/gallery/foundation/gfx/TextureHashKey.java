/*
 * Immutable map key combining an image key with a texture size, so the same image at different
 * sizes gets separate entries.
 */
package com.amazon.gallery.foundation.gfx;

/**
 * Identifies one texture: the key of its image and its size.
 */
public class TextureHashKey {
    private final Object key;
    private final int width;
    private final int height;

    public TextureHashKey(Object key, int width, int height) {
        this.key = key;
        this.width = width;
        this.height = height;
    }

    @Override
    public final boolean equals(Object o) {
        if (!(o instanceof TextureHashKey)) {
            return false;
        }
        TextureHashKey other = (TextureHashKey) o;
        return width == other.width && height == other.height
                && (key == null ? other.key == null : key.equals(other.key));
    }

    @Override
    public final int hashCode() {
        // Combines the fields with the usual multiplier of 31, consistent with equals, and a null
        // key counts as 0. For example, a null key at 2 x 3 gives (0 * 31 + 2) * 31 + 3 = 65.
        return ((key == null ? 0 : key.hashCode()) * 31 + width) * 31 + height;
    }
}
