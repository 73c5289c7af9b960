package com.amazon.gallery.foundation.anim;

import com.amazon.gallery.foundation.gfx.drawable.AbstractDrawable;

public class DrawableBrightnessAnim extends AbstractAnim {
    public static final String TAG = DrawableBrightnessAnim.class.getName();

    private AbstractDrawable drawable;

    private float startBrightness;
    private float endBrightness;
    /**
     * Creates a new DrawableBrightnessAnim. That animates the texture
     * brightness on the passed in drawable.
     @param drawable The drawable that the brightness will be modified on.
     */
    public DrawableBrightnessAnim(AbstractDrawable drawable) {
        // Fixed 200 ms fade from startBrightness up to full brightness 1.
        super(200L);
        this.drawable = drawable;

        startBrightness = 0.2078f;
        endBrightness = 1f;
    }

    @Override
    public final void onStart() {
        drawable.setTextureBrightness(startBrightness);
    }

    @Override
    public final void onStop() {
        // Snaps to endBrightness, so stopping early still ends at full brightness.
        drawable.setTextureBrightness(endBrightness);
    }

    @Override
    public final void onUpdate(long deltaTime) {
        // Eased with the cubic ease-out tween, so most of the change happens early.
        float v = Tweener.tweenValueEaseOutCubic(startBrightness, endBrightness, this.progress);
        drawable.setTextureBrightness(v);
    }
}
