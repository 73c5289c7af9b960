/*
 * Loads the gallery's placeholder, shadow and broken-image textures from app drawables instead of
 * the base loader's defaults. Each loader asks a private helper to fill a square texture of a
 * fixed size, optionally convert it to mipmaps and upload it. If filling fails, it falls back to
 * the base class's texture for that role.
 */
package com.amazon.gallery.framework.gallery.app.gfx;

import android.content.Context;

import com.amazon.gallery.foundation.gfx.DefaultTextureLoader;
import com.amazon.gallery.foundation.gfx.FillTextureException;
import com.amazon.gallery.foundation.gfx.Texture;
import com.amazon.gallery.foundation.gfx.texture.AndroidResTextureSource;
import com.amazon.gallery.foundation.gfx.texture.AndroidTexture;
import com.amazon.gallery.foundation.gfx.texture.ContextResource;
import com.amazon.gallery.foundation.utils.log.GLogger;
import com.amazon.gallery.foundation.utils.math.MathUtils;
import com.amazon.photos.R;

import javax.microedition.khronos.opengles.GL10;

public class GalleryDefaultTextureLoader extends DefaultTextureLoader {
    private static final String TAG = GalleryDefaultTextureLoader.class.getName();

    private final Context context;
    /**
     * Applied only to power-of-two sizes, so a texture can be enabled here and still not be
     * mipmapped.
     */
    private boolean isMipmapEnabled = false;

    public GalleryDefaultTextureLoader(Context context) {
        this.context = context;
    }

    public final void setMipmapEnabled(boolean isMipmapEnabled) {
        this.isMipmapEnabled = isMipmapEnabled;
    }

    @Override
    public final Texture loadPlaceholderTexture(GL10 gl) throws FillTextureException {
        Texture texture;
        try {
            // A FillTextureException from the resource is logged and the base placeholder is used;
            // if the fallback also throws, the exception reaches the caller.
            texture = loadResourceTexture(new ContextResource(context, R.drawable.image_placeholder), 512);
        } catch (FillTextureException e) {
            GLogger.ex(TAG, "#loadPlaceholderTexture: FillTextureException caught, revert to default placeholder texture", e);
            texture = super.loadPlaceholderTexture(gl);
        }
        return texture;
    }

    @Override
    public final Texture loadShadowTexture(GL10 gl) throws FillTextureException {
        Texture texture;
        try {
            texture = loadResourceTexture(new ContextResource(context, R.drawable.shadow_bottomleft), 64);
            // Nearest filtering and clamp-to-edge are set after the upload in loadResourceTexture.
            texture.setFilterStyle(GL10.GL_NEAREST, GL10.GL_NEAREST);
            texture.setTextureWrappingMode(GL10.GL_CLAMP_TO_EDGE);
        } catch (FillTextureException e) {
            GLogger.ex(TAG, "#loadShadowTexture: FillTextureException caught, revert to default shadow texture", e);
            texture = super.loadShadowTexture(gl);
        }
        return texture;
    }

    @Override
    public final Texture loadErroredTexture(GL10 param) throws FillTextureException {
        Texture texture;
        try {
            // At 302 pixels this texture is never mipmapped, even when mipmapping is enabled.
            texture = loadResourceTexture(new ContextResource(context, R.drawable.broken_image), 302);
        } catch (FillTextureException e) {
            GLogger.ex(TAG, "#loadErroredTexture: FillTextureException caught, revert to default texture", e);
            texture = super.loadErroredTexture(param);
        }
        return texture;
    }

    private Texture loadResourceTexture(ContextResource contextResource, int textureSize) throws FillTextureException {
        AndroidResTextureSource source = new AndroidResTextureSource();

        // The drawable is filled into a textureSize by textureSize texture.
        Texture texture = source.fillTexture(contextResource, textureSize, textureSize).texture;
        // 512 and 64 pass the power-of-two check; 302 does not. The cast assumes this source
        // produces an AndroidTexture.
        if (isMipmapEnabled && MathUtils.isPowerOfTwo(textureSize)) {
            ((AndroidTexture) texture).setConvertToMipmap();
        }
        // Mipmap conversion has to be flagged before this upload.
        texture.loadTexture();
        return texture;
    }
}
