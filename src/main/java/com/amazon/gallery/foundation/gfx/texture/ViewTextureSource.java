/*
 * Renders a View into an ARGB bitmap and wraps it as an AndroidTexture with status OK, keyed by
 * the resource's key. All drawing happens between the resource's lockForDraw and release, and
 * release runs in the finally block even when a fill fails. The bitmap comes from the pool set
 * through setBitmapPool, or is newly allocated when none is set; the same pool is handed to the
 * texture.
 */
package com.amazon.gallery.foundation.gfx.texture;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.View;

import com.amazon.gallery.foundation.gfx.FillTextureException;
import com.amazon.gallery.foundation.gfx.TextureJobPriorityInterface;
import com.amazon.gallery.foundation.gfx.TextureReadyCallback;
import com.amazon.gallery.foundation.utils.log.GLogger;

import java.util.Set;

/**
 * This texture source fills the texture with the contents of a View, drawn into a Bitmap that is
 * taken from the bitmap pool when one is set.
 */
public class ViewTextureSource implements TextureSource {

    private static final String TAG = ViewTextureSource.class.getName();

    /**
     * Null until setBitmapPool is called; fills made before then allocate their own bitmaps.
     */
    private BitmapPool bitmapPool;

    @Override
    public final void refetchTextureData(TextureResource textureResource, int w, int h,
                                   TextureJobPriorityInterface priority, Set<TextureReadyCallback> callbacks) {
        // view textures don't refetch
    }

    @Override
    public final FillTextureResult fillTexture(TextureResource textureResource, int w, int h) throws FillTextureException {
        Bitmap bitmap;
        FillTextureResult result;
        // A resource of any other type fails with ClassCastException here, before lockForDraw is
        // called.
        ViewTextureResource viewResource = (ViewTextureResource) textureResource;
        viewResource.lockForDraw();
        try {
            View view = viewResource.getView();

            // Checked after locking, so release still runs; a zero side could not back a bitmap.
            if (view.getWidth() == 0 || view.getHeight() == 0) {
                throw new FillTextureException(String.format("View had width or height of zero! %dx%d",
                        view.getWidth(), view.getHeight()));
            }

            if (bitmapPool == null) {
                bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            } else {
                bitmap = bitmapPool.acquire(view.getWidth(), view.getHeight());
            }

            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            view.draw(canvas);

            AndroidTexture androidTexture = new AndroidTexture();
            // The texture gets the measured size while the bitmap uses the laid-out width and
            // height.
            androidTexture.setDimensions(view.getMeasuredWidth(), view.getMeasuredHeight());
            androidTexture.setBitmapPool(bitmapPool);
            androidTexture.setBitmap(bitmap);
            androidTexture.setKey(viewResource.key);
            result = new FillTextureResult();
            result.texture = androidTexture;
            result.status = TextureSourceStatus.OK;
        } finally {
            viewResource.release();
        }
        return result;
    }

    public final void setBitmapPool(BitmapPool bitmapPool) {
        if (this.bitmapPool != null) {
            // A second call only logs; the new pool still replaces the old one.
            GLogger.w(TAG, "Warning: resetting non-null bitmap pool! This should only be called once!");
        }
        this.bitmapPool = bitmapPool;
    }
}
