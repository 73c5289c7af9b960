/*
 * Animates a divider's background color by linearly blending four float channels from a start
 * array to an end array, using the progress value inherited from the base animation. The start and
 * stop hooks apply the exact endpoint colors, so the drawable ends on the target color even if
 * updates stop short of full progress.
 */
package com.amazon.gallery.framework.gallery.timeline;

import com.amazon.gallery.foundation.anim.AbstractAnim;
import com.amazon.gallery.foundation.anim.Tweener;
import com.amazon.gallery.framework.gallery.DividerDrawable;

/**
 * Linearly tweens the background color of a divider from a start color to an end color.
 */
public final class DividerColorTransition extends AbstractAnim {

    /**
     * This buffer is reused on every frame. Both color arrays need at least four entries because
     * the loop indexes them by this length.
     */
    private final float[] currentColor = new float[4];
    private final float[] startColor;
    private final float[] endColor;
    private final DividerDrawable drawable;

    public DividerColorTransition(float[] startColor, float[] endColor, DividerDrawable drawable) {
        this.startColor = startColor;
        this.endColor = endColor;
        this.duration = 500;
        this.drawable = drawable;
    }

    @Override
    public final void onStart() {
        drawable.colorizeBackground(startColor);
    }

    @Override
    public final void onStop() {
        drawable.colorizeBackground(endColor);
    }

    @Override
    public final void onUpdate(long elapsedTime) {
        for(int i = 0; i < currentColor.length; i++){
            currentColor[i] = Tweener.tweenValueLinear(startColor[i], endColor[i], progress);
        }
        drawable.colorizeBackground(currentColor);
    }

}
