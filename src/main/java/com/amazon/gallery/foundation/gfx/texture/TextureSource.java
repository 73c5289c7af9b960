package com.amazon.gallery.foundation.gfx.texture;

import com.amazon.gallery.foundation.gfx.FillTextureException;
import com.amazon.gallery.foundation.gfx.Texture;
import com.amazon.gallery.foundation.gfx.TextureJobPriorityInterface;
import com.amazon.gallery.foundation.gfx.TextureReadyCallback;

import java.util.Set;

/**
 * Represents a source capable of providing texture bitmap data for a TextureResource.
 */
public interface TextureSource {

    /**
     * An enum indicating the state of the TextureSource after a call to fillTexture.
     */
    public enum TextureSourceStatus {
        OK, /* The texture is ready. */
        TEMPORARY_TEXTURE, /* A temporary texture stands in for the real one. */
        NO_TEXTURE, /* No texture is available. */
    }

    /**
     * Mutable holder returned by fillTexture. TextTextureSource and ViewTextureSource set both
     * fields, with status OK on success, and throw instead of returning a result when filling
     * fails.
     */
    public final static class FillTextureResult {
        // The texture that this TextureSource filled.
        public Texture texture;

        // The status of the texture source
        public TextureSourceStatus status;
    }

    /**
     * Fills a texture from the given resource.
     * @param textureResource A data holding interface  for the texture we're trying to fill with
     * @param w The width that we want
     * @param h The height that we want
     * @return The result holding the filled texture and its status.
     */
    public FillTextureResult fillTexture(TextureResource textureResource, int w, int h) throws FillTextureException;

    /**
     * Requests the texture data of the resource to be fetched again.
     * @param w The width of the texture to regenerate
     * @param h The height of the texture to regenerate
     */
    public void refetchTextureData(TextureResource textureResource, int w, int h, TextureJobPriorityInterface priority,
                                   Set<TextureReadyCallback> callbacks);
}
