/*
 * An LRU cache of textures keyed by TextureHashKey with two limits: one counts NativeTexture
 * instances against numTextures, and the other sums byte sizes against 104857600 bytes. Each
 * removal it reports through entryRemoved goes first to TextureLibrary.onTextureEvicted, which
 * drops the texture from its entry and destroys it.
 */
package com.amazon.gallery.foundation.gfx;

import com.amazon.gallery.foundation.utils.collections.MultipleCapacityThresholdLRUCache;
import com.amazon.gallery.foundation.utils.collections.SimpleCapacityPolicy;

public class TextureLruCache extends MultipleCapacityThresholdLRUCache {
    private static final String TAG = TextureLruCache.class.getName();
    private TextureLibrary textureLibrary;

    @Override
    public final void entryRemoved(boolean evicted, Object key, Object oldValue, Object newValue) {
        TextureHashKey textureHashKey = (TextureHashKey) key;
        Texture texture = (Texture) oldValue;
        Texture newTexture = (Texture) newValue;
        this.textureLibrary.onTextureEvicted(texture);
        super.entryRemoved(evicted, textureHashKey, texture, newTexture);
    }

    public TextureLruCache(TextureLibrary textureLibrary, int numTextures) {
        super(numTextures, new SimpleCapacityPolicy(numTextures, 0.2d) {
            @Override
            protected final long sizeOf(Object obj) {
                Texture item = (Texture) obj;
                // Other texture types cost nothing under the count limit.
                return item instanceof NativeTexture ? 1 : 0;
            }
        }, new SimpleCapacityPolicy(104857600L, 0.3d) {
            @Override
            protected final long sizeOf(Object obj) {
                return (int) ((Texture) obj).getByteSize();
            }
        });
        this.textureLibrary = textureLibrary;
    }
}
