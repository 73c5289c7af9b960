/*
 * Decodes an app resource bitmap named by a ContextResource, passing the decoder a size bound of
 * at most 512, and fills a new AndroidTexture keyed by the resource id; refetching does nothing.
 */
package com.amazon.gallery.foundation.gfx.texture;

import android.content.Context;
import android.graphics.Bitmap;

import com.amazon.gallery.foundation.gfx.FillTextureException;
import com.amazon.gallery.foundation.gfx.TextureJobPriorityInterface;
import com.amazon.gallery.foundation.gfx.TextureReadyCallback;
import com.amazon.gallery.foundation.image.BitmapDecoder;

import java.util.Set;

/**
 * Creates an {@link AndroidTexture} using an {@link ContextResource}.
 * Decodes bitmaps using {@link android.content.res.Resources}.  For file bitmap decoding, see {@link com.amazon.gallery.foundation.gfx.texture.AndroidUriTextureSource}.
 */
public final class AndroidResTextureSource implements TextureSource {

    @Override
    public TextureSource.FillTextureResult fillTexture(TextureResource textureResource, int requestedTextureWidth, int requestedTextureHeight) throws FillTextureException {
        FillTextureResult result = null;
        Bitmap bitmap = null;

        if (!(textureResource instanceof ContextResource)) {
            throw new IllegalArgumentException("textureResource is not a ContextResource");
        }

        ContextResource resource = (ContextResource)textureResource;
        Context context = resource.context;
        Integer resId = resource.resourceId;

        // decode using the larger requested side, capped at 512
        int textureSize = Math.max(requestedTextureWidth, requestedTextureHeight);
        // For example a 300x800 request passes 512 and a 200x100 request passes 200; how the bound
        // shapes the decoded bitmap is up to BitmapDecoder.
        bitmap = BitmapDecoder.loadBitmapFromResource(context.getResources(), resource.resourceId, Math.min(512, textureSize));


        AndroidTexture empty = new AndroidTexture();

        result = new FillTextureResult();
        result.texture = empty;
        result.status = TextureSourceStatus.OK;

        // The result object is built first but is discarded when decoding yields no bitmap, since
        // the exception replaces the return.
        if (bitmap == null) {
            throw new FillTextureException();
        }
        // The key is the boxed resource id, the same value ContextResource.getTextureKey returns,
        // so textures from this source and lookups by that resource use one key.
        empty.initTextureWithBitmapAndKey(bitmap, resId);


        return result;
    }

    @Override
    public void refetchTextureData(TextureResource textureResource, int width, int height, TextureJobPriorityInterface tjpi, Set<TextureReadyCallback> textureReadyCallbacks) {
        // not supported in resources.
    }
}
