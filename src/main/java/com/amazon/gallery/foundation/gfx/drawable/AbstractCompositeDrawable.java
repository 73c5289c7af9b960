/*
 * Lets a drawable carry an optional overlay group (a CompositeSourcedDrawable) that follows it.
 * translate moves both, and visibility changes, brightness and alpha are passed on to the overlay.
 * The overlay is drawn only while showOverlayDrawable is true. Subclasses supply the overlay by
 * overriding createOverlayDrawable, and invalidateOverlayDrawable rebuilds it from the drawable's
 * rect at the moment of the call. Until then the overlay is the shared EMPTY group, on which every
 * forwarded call does nothing.
 */
package com.amazon.gallery.foundation.gfx.drawable;

import android.graphics.RectF;

import com.amazon.gallery.foundation.gfx.GfxRenderer;
import com.amazon.gallery.foundation.gfx.RenderDecision;
import com.amazon.gallery.foundation.utils.log.GTrace;

public abstract class AbstractCompositeDrawable extends AbstractDrawable {
    private final RectF currentDrawableRect = new RectF();
    /**
     * Stays false until translate is first called; until then calcScreenVisibility leaves the
     * visible flag untouched.
     */
    protected boolean translated = false;
    public volatile boolean showOverlayDrawable = true;
    protected CompositeSourcedDrawable overlayDrawable = CompositeSourcedDrawable.EMPTY;

    public void translate(float x, float y) {
        // Applies a delta rather than an absolute position, and the overlay gets the same delta,
        // so its offsets relative to this drawable stay fixed.
        pos[0] += x;
        pos[1] += y;
        overlayDrawable.move(x, y);
        translated = true;
    }

    protected final void drawOverlayDrawable(GfxRenderer renderer) {
        if (showOverlayDrawable) {
            overlayDrawable.draw(renderer);
        }
    }

    @Override
    public void calcScreenVisibility(RectF screenRegion) {
        getRect(currentDrawableRect);
        // Unlike the base version, this never forces visible to true. Example: rect (0,0,10,10)
        // against region (5,5,100,100) intersects, so onVisible fires if the drawable was hidden.
        if (translated && !screenRegion.isEmpty()) {
            GTrace.TraceType traceId = GTrace.TraceType.Drawable;
            if (RectF.intersects(screenRegion, currentDrawableRect))
                checkOnVisibleAndSetVisible();
            else
                checkOnHiddenAndSetNotVisible();
            overlayDrawable.calcScreenVisibility(screenRegion);

            traceId = GTrace.TraceType.Drawable;
        }
    }

    @Override
    public void onVisible() {
        super.onVisible();
        overlayDrawable.onVisible();
    }

    @Override
    public void onHidden() {
        super.onHidden();
        overlayDrawable.onHidden();
    }

    @Override
    public final boolean isAlphaEnabled() {
        // A shown, non-empty overlay forces alpha on regardless of the flag.
        return (showOverlayDrawable && overlayDrawable.getNumDrawables() > 0) ? true : isAlphaEnabled;
    }

    @Override
    public void setTextureBrightness(float brightness) {
        super.setTextureBrightness(brightness);
        overlayDrawable.setTextureBrightness(brightness);
    }

    @Override
    public void setAlpha(float alpha) {
        super.setAlpha(alpha);
        overlayDrawable.setAlpha(alpha);
    }

    protected CompositeSourcedDrawable createOverlayDrawable(RectF rect) {
        return CompositeSourcedDrawable.EMPTY;
    }

    public final CompositeSourcedDrawable getOverlayDrawable() {
        return overlayDrawable;
    }

    public final boolean overlayHitTest(float x, float y) {
        return showOverlayDrawable && overlayDrawable.hitTest(x, y);
    }

    public final void invalidateOverlayDrawable() {
        RectF rect = new RectF();
        getRect(rect);
        // Textures are requested at once, and the new group is made visible only if this drawable
        // already is, because calcScreenVisibility sends onVisible only on a change of state.
        overlayDrawable = createOverlayDrawable(rect);
        overlayDrawable.requestForTexture();
        if (isVisible()) {
            overlayDrawable.onVisible();
        }
        RenderDecision.needsRender();
    }

    public void onDestroy() {
    }
}
