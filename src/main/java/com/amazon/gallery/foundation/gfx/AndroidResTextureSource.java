/*
 * Decodes a ContextResource's Android resource in two passes, bounds first and then pixels
 * subsampled toward the requested size, and wraps the bitmap in an AndroidTexture keyed by the
 * resource id.
 */
package com.amazon.gallery.foundation.gfx;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.Set;

/**
 * Fills a texture with a Bitmap decoded from an Android resource.
 */
public final class AndroidResTextureSource implements TextureSource {
    @Override
    public final FillTextureResult fillTexture(final TextureResource textureResource, int desiredWidth,
            int desiredHeight)
            throws FillTextureException {
        if (!(textureResource instanceof ContextResource)) {
            throw new IllegalArgumentException("textureResource is not a ContextResource");
        }

        ContextResource source = (ContextResource) textureResource;
        Context context = source.context;
        Integer resourceId = source.resourceId;

        BitmapFactory.Options options = new BitmapFactory.Options();
        // The bounds-only pass fills the image's width and height without allocating pixels;
        // calculateInSampleSize reads them.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(context.getResources(), source.resourceId, options);

        // sample down to at most 512 pixels on the requested side
        final int sampleSize = GfxUtils.calculateInSampleSize(options,
                Math.min(512, Math.max(desiredWidth, desiredHeight)));
        // The target side is min(512, larger requested side): 300x800 gives 512, while 200x100
        // gives 200.
        options.inSampleSize = sampleSize;
        options.inJustDecodeBounds = false;
        // Turning off density scaling leaves inSampleSize as the only thing that shrinks the
        // decoded bitmap.
        options.inScaled = false;

        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), source.resourceId, options);

        // The result is built before the null check, but a null bitmap throws, so it is never
        // returned without data.
        Texture newTexture = new AndroidTexture();
        FillTextureResult res = new FillTextureResult();
        res.texture = newTexture;
        res.status = com.amazon.gallery.foundation.gfx.TextureSource.TextureSourceStatus.OK;

        if (bitmap != null) {
            ((AndroidTexture) newTexture).initTextureWithBitmapAndKey(bitmap,
                    resourceId);
        } else {
            throw new FillTextureException();
        }

        return res;
    }

    /**
     * Refetching does nothing for resource-backed textures.
     */
    @Override
    public final void refetchTextureData(final TextureResource textureResource,
            int width, int height,
            final TextureJobPriorityInterface priority,
            final Set<TextureReadyCallback> callbacks) {
    }
}
