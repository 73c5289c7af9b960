/*
 * Turns a ColorArrayTextureResource's int color array into an ARGB_8888 Bitmap and wraps it in an
 * AndroidTexture keyed by the resource's key; refetching does nothing.
 */
package com.amazon.gallery.foundation.gfx;

import android.graphics.Bitmap;

import java.util.Set;

/**
 * Fills a texture with a Bitmap built from the resource's color array.
 */
public final class AndroidColorArrayTextureSource implements TextureSource {
    @Override
    public final FillTextureResult fillTexture(final TextureResource textureResource, int width, int height)
            throws FillTextureException {
        // Any other resource type is rejected before the cast below.
        if (!(textureResource instanceof ColorArrayTextureResource)) {
            throw new IllegalArgumentException("textureResource is not a FloatArrayTextureResource");
        }

        ColorArrayTextureResource source = (ColorArrayTextureResource) textureResource;
        final int[] colors = source.colorArray;
        Object key = source.key;

        Texture newTexture = new AndroidTexture();

        // Colors are read row by row, one packed color per pixel, so the array must hold at least
        // width times height entries; e.g. 4x2 needs 8.
        Bitmap bitmap = Bitmap.createBitmap(colors, width, height, Bitmap.Config.ARGB_8888);
        if (bitmap != null) {
            ((AndroidTexture) newTexture).initTextureWithBitmapAndKey(bitmap,
                    key);
        } else {
            // A null bitmap is reported as a fill failure rather than returning a texture without
            // data.
            throw new FillTextureException();
        }

        FillTextureResult res = new FillTextureResult();
        res.texture = newTexture;
        res.status = com.amazon.gallery.foundation.gfx.TextureSource.TextureSourceStatus.OK;
        return res;
    }

    @Override
    public final void refetchTextureData(final TextureResource textureResource,
            int width,
            int height,
            TextureJobPriorityInterface priority,
            Set<TextureReadyCallback> callbacks) {

    }
}
