/*
 * Turns laid-out Android views into one composite drawable for an overlay. Subclasses build the
 * views with a layout class and pass them to getOverlay(appRegion, views). The setters supply the
 * shared state that subclasses and getOverlay read. getOverlay uses whatever textureSource
 * currently holds, so setTextureSource should be called before it.
 */
package com.amazon.gallery.framework.gallery.app.overlay;

import android.content.Context;
import android.graphics.RectF;
import android.view.View;

import com.amazon.gallery.foundation.gfx.drawable.CompositeSourcedDrawable;
import com.amazon.gallery.foundation.gfx.drawable.OverlayImageDrawable;
import com.amazon.gallery.foundation.gfx.drawable.SourcedDrawable;
import com.amazon.gallery.foundation.gfx.texture.ViewTextureResource;
import com.amazon.gallery.foundation.gfx.texture.ViewTextureSource;
import com.amazon.gallery.framework.gallery.OverlayFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

public abstract class BaseOverlayFactory implements OverlayFactory {
    protected Context context;
    protected Map<String, View> inflatedViewCache;
    protected ViewTextureSource textureSource;

    /**
     * Returns the region's midpoint rounded up, for example start 10 and width 101 give ceil(60.5)
     * = 61.
     */
    private static float calculateOverlayStart(float start, float width) {
        return (float) Math.ceil(start + width / 2.0f);
    }

    public final CompositeSourcedDrawable getOverlay(RectF appRegion, Collection<ViewTextureResource> views) {
        ArrayList<SourcedDrawable> drawables = new ArrayList<>(views.size());
        for (ViewTextureResource textureResource : views) {
            View view = textureResource.getView();
            // getWidth and getHeight are ints, so the halving truncates: a width of 101 adds 50,
            // not 50.5.
            float viewCenterX = view.getLeft() + (view.getWidth() / 2);
            float viewCenterY = view.getTop() + (view.getHeight() / 2);
            // Gives the view center minus half the region size on each axis.
            SourcedDrawable drawable = new OverlayImageDrawable(viewCenterX - (appRegion.width() / 2.0f), viewCenterY - (appRegion.height() / 2.0f));
            // Alpha blending is turned on only for translucent views, so fully opaque views skip
            // it.
            if (view.getAlpha() < 1.0d) {
                drawable.setAlphaEnabled();
                drawable.setAlpha(view.getAlpha());
            }
            drawable.doVerticalFlip();
            // Every drawable gets the same position, the rounded-up region midpoint; each one's
            // own placement comes only from the offset passed to its constructor.
            float startX = calculateOverlayStart(appRegion.left, appRegion.width());
            float startY = calculateOverlayStart(appRegion.top, appRegion.height());
            drawable.setPos(startX, startY, 0.013f);
            drawable.setDimensions(view.getWidth() + 0.6f, view.getHeight() + 0.6f);
            drawable.setTextureSources(this.textureSource, textureResource);
            drawables.add(drawable);
        }
        return new CompositeSourcedDrawable(drawables, drawables.size());
    }

    public final void setTextureSource(ViewTextureSource textureSource) {
        this.textureSource = textureSource;
    }

    public final void setContext(Context context) {
        this.context = context;
    }

    public final void setInflatedViewCache(Map<String, View> inflatedViewCache) {
        this.inflatedViewCache = inflatedViewCache;
    }
}
