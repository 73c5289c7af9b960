/*
 * Wraps an int color array from a ColorArrayTextureResource in an ARGB_8888 bitmap and hands it to
 * a new AndroidTexture keyed by the resource's key, reporting OK status; refetching does nothing.
 */
package com.amazon.gallery.foundation.gfx.texture;

import android.graphics.Bitmap;

import com.amazon.gallery.foundation.gfx.FillTextureException;
import com.amazon.gallery.foundation.gfx.TextureJobPriorityInterface;
import com.amazon.gallery.foundation.gfx.TextureReadyCallback;

import java.util.Set;

/**
 * Creates an {@link AndroidTexture} using an {@link ColorArrayTextureResource}.
 */
public final class AndroidColorArrayTextureSource implements TextureSource {

    @Override
    public TextureSource.FillTextureResult fillTexture(TextureResource textureResource, int requestedTextureWidth, int requestedTextureHeight) throws FillTextureException {
        // Any other resource type is rejected before the cast, so callers must route only
        // color-array resources to this source.
        if (!(textureResource instanceof ColorArrayTextureResource)) {
            throw new IllegalArgumentException("textureResource is not a FloatArrayTextureResource");
        }

        TextureSource.FillTextureResult result = new TextureSource.FillTextureResult();
        ColorArrayTextureResource resource = (ColorArrayTextureResource) textureResource;
        int[] colorArray = resource.colorArray;
        String key = resource.key;

        AndroidTexture texture = new AndroidTexture();
        // The requested size is taken as the array's layout, one packed ARGB int per pixel, row by
        // row: a 4x2 texture reads 8 entries, so the array must hold at least width times height
        // values.
        Bitmap bitmap = Bitmap.createBitmap(colorArray,
                                            requestedTextureWidth,
                                            requestedTextureHeight,
                                            Bitmap.Config.ARGB_8888);
        if (bitmap == null) {
            throw new FillTextureException();
        }
        texture.initTextureWithBitmapAndKey(bitmap, key);

        result.texture = texture;
        result.status = TextureSourceStatus.OK;
        return result;
    }

    @Override
    public void refetchTextureData(TextureResource textureResource, int width, int height, TextureJobPriorityInterface tjpi, Set<TextureReadyCallback> textureReadyCallbacks) {
        // not supported.
    }
}
