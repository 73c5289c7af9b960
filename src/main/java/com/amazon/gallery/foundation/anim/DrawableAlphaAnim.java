package com.amazon.gallery.foundation.anim;

import com.amazon.gallery.foundation.gfx.drawable.AbstractDrawable;

/**
 * Animates the alpha of a specific drawable
 */
public final class DrawableAlphaAnim extends AbstractAnim {
    private AbstractDrawable drawable;

    private float startAlpha;
    private float endAlpha;
    /**
     * Creates a new DrawableAlphaAnim. That animates the alpha channel on the
     * passed in drawable.
     @param drawable The draw that the alpha will be modified on.
     @param duration     The duration of the animation in milliseconds
     @param startAlpha   The starting alpha of the drawable (from 0.0f -> 1.0f)
     @param endAlpha     The ending alpha of the drawable (from 0.0f -> 1.0f)
     */
    public DrawableAlphaAnim(AbstractDrawable drawable, long duration, float startAlpha, float endAlpha) {
        super(duration);
        this.drawable = drawable;
        this.startAlpha = startAlpha;
        this.endAlpha = endAlpha;
    }

    @Override
    public final void onStart() {
        // start() sets the drawable to startAlpha before the first update.
        drawable.setAlpha(startAlpha);
    }

    @Override
    public final void onStop() {
        // Snaps to endAlpha, so stopping early still leaves the drawable at its target.
        drawable.setAlpha(endAlpha);
    }

    @Override
    public final void onUpdate(long deltaTime) {
        // Linear. Example: start 1, end 0, progress 0.25 gives alpha 0.75.
        float v = Tweener.tweenValueLinear(startAlpha, endAlpha, this.progress);
        drawable.setAlpha(v);
    }
}
