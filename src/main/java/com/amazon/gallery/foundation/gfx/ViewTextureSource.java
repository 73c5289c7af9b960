/*
 * Snapshots a view into a new ARGB bitmap and wraps it as a texture result. The texture passed in
 * must be a ViewTextureResource; it is locked for the whole draw and released in the finally block
 * even when filling fails. Refetching does nothing, so a view texture is only produced through
 * fillTexture.
 */
package com.amazon.gallery.foundation.gfx;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import java.util.Set;

/**
 * Produces a new texture reflecting the snapshot of a given view.
 */
public final class ViewTextureSource implements TextureSource {

    @Override
    public final FillTextureResult fillTexture(TextureResource texture, int width, int height) throws FillTextureException {

        ViewTextureResource viewTexture = (ViewTextureResource) texture;
        FillTextureResult result;
        viewTexture.lockForDraw();

        try {

            View view = viewTexture.getView();

            // A zero width or height would make Bitmap.createBitmap throw, so it is reported as a
            // fill failure instead, and the finally block still releases the lock.
            if (view.getWidth() == 0 || view.getHeight() == 0) {
                throw new FillTextureException(String.format("View had width or height of zero! %dx%d", view.getWidth(), view.getHeight()));
            }

            Bitmap b = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(b);
            c.drawColor(Color.TRANSPARENT);

            view.draw(c);

            AndroidTexture tex = new AndroidTexture();
            tex.setDimensions(view.getMeasuredWidth(), view.getMeasuredHeight());
            tex.setBitmap(b);
            tex.setKey(viewTexture.key);
            result = new FillTextureResult();
            result.texture = tex;
            result.status = TextureSource.TextureSourceStatus.OK;
        } finally {
            viewTexture.release();
        }

        return result;
    }

    @Override
    public final void refetchTextureData(TextureResource textureResource, int width, int height, TextureJobPriorityInterface fillTexturePriority, Set<TextureReadyCallback> callbacks) {
        // no op
    }
}
