package com.amazon.photos.display.gl;

import com.amazon.photos.model.Photo;

import edu.umd.cs.findbugs.annotations.NonNull;

import javax.microedition.khronos.opengles.GL10;

/**
 * {@link GLPhoto} used as an album cover. Its texture is requested from the {@link TextureCache}
 * with the final flag set.
 */
public class GLCoverPhoto extends GLPhoto {

    /**
     * Constructs a new GLCoverPhoto instance for a photo's metadata.
     * @param metadata the photo's metadata.
     */
    public GLCoverPhoto(@NonNull final Photo metadata) {
        super(metadata);
    }

    public GLCoverPhoto(final GLCoverPhoto glPhoto) {
        super(glPhoto);
    }

    @Override
    TextureCache.CacheEntry getTexture(final GL10 gl) {
        final TextureCache cache = TextureCache.getInstance();
        // The trailing true is the final flag that this cover type exists to set; all other
        // arguments come from the inherited GLPhoto state.
        return cache.getTexture(gl, cacheKey, metadata, desiredTextureWidth, desiredTextureHeight, true);
    }

}
