/*
 * Extends a drawable with an overlay of sourced drawables that moves, fades, brightens, shows and
 * hides together with it. invalidateOverlayDrawable rebuilds the overlay from this drawable's
 * current rect through the createOverlayDrawable hook. Visibility comes from intersecting that
 * rect with the renderer's viewport, and the resulting onVisible/onHidden transitions are
 * forwarded to the overlay.
 */
package com.amazon.gallery.foundation.gfx;

import android.graphics.RectF;

public abstract class AbstractCompositeDrawable extends AbstractDrawable {
    /**
     * Starts as the shared empty composite, so every overlay call is a no-op until
     * invalidateOverlayDrawable installs a real one.
     */
    protected CompositeSourcedDrawable overlayDrawable = CompositeSourcedDrawable.EMPTY;

    public volatile boolean showOverlayDrawable = true; // volatile: read and written from several threads

    private final RectF currentDrawableRect = new RectF();

    /**
     * Shifts this drawable and every overlay layer by the same offset so the layers keep their
     * placement relative to it.
     */
    public void translate(final float xAddition, final float yAddition) {
        this.pos[0] += xAddition;
        this.pos[1] += yAddition;

        this.overlayDrawable.move(xAddition, yAddition);
    }

    protected final void drawOverlayDrawable(final GfxRenderer renderer) {
        if (this.showOverlayDrawable) {
            this.overlayDrawable.draw(renderer);
        }
    }

    @Override
    // let layers in overlay drawable also become visible
    protected void calcScreenVisibility(GfxRenderer renderer) {
        this.getRect(this.currentDrawableRect);

        if (RectF.intersects(renderer.getViewPort(), this.currentDrawableRect)) {
            this.checkOnVisibleAndSetVisible(); // only execute once
        } else {
            this.checkOnHiddenAndSetNotVisible();
        }
    }

    @Override
    public void onVisible() {
        super.onVisible();
        this.overlayDrawable.onVisible();
    }

    @Override
    public void onHidden() {
        super.onHidden();
        this.overlayDrawable.onHidden();
    }

    @Override
    public final boolean isAlphaEnabled() {
        // A shown, non-empty overlay turns alpha on whatever the own flag says; otherwise the own
        // flag decides.
        return (this.showOverlayDrawable && this.overlayDrawable.getNumDrawables() > 0 ? true : this.isAlphaEnabled);
    }

    @Override
    public void setTextureBrightness(final float textureBrightness) {
        super.setTextureBrightness(textureBrightness);
        this.overlayDrawable.setTextureBrightness(textureBrightness);
    }

    @Override
    public void setAlpha(final float mAlpha) {
        super.setAlpha(mAlpha);
        this.overlayDrawable.setAlpha(mAlpha);
    }

    /**
     * Returns true if the overlay drawables are shown and any of them
     * contains the given point.
     */
    public final boolean overlayHitTest(float x, float y) {
        return this.showOverlayDrawable && this.overlayDrawable.hitTest(x, y);
    }

    public final void invalidateOverlayDrawable() {
        RectF rect = new RectF();
        this.getRect(rect);
        this.overlayDrawable = this.createOverlayDrawable(rect);
        overlayDrawable.requestForTexture();
        // The new overlay missed the earlier hidden-to-visible transition, which fires only on a
        // change, so it is notified here directly.
        if (this.isVisible()) {
            this.overlayDrawable.onVisible();
        }

        RenderDecision.needsRender();
    }

    /**
     * Returns the empty overlay by default; subclasses override it to build layers placed inside
     * rect.
     */
    protected CompositeSourcedDrawable createOverlayDrawable(RectF rect) {
        return CompositeSourcedDrawable.EMPTY;
    }

    public void onDestroy() {

    }
}
