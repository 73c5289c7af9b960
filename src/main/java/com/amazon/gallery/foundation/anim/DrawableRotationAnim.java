/*
 * Spins a drawable one full turn, from 0 to 360 degrees with ease-out cubic timing over 800 ms,
 * and turns rotation on in the drawable at start.
 */
package com.amazon.gallery.foundation.anim;

import com.amazon.gallery.foundation.gfx.drawable.AbstractDrawable;

/**
 * Animation for rotating an image exactly once.
 */
public final class DrawableRotationAnim extends AbstractAnim {
    private AbstractDrawable drawable;

    private float startRotation;
    private float endRotation;

    public DrawableRotationAnim(AbstractDrawable drawable) {
        super(800);
        this.drawable = drawable;
        this.startRotation = 0;
        this.endRotation = 360f;
    }

    @Override
    public final void onStart() {
        drawable.enableRotation(true);
        drawable.setRotation(startRotation, 0f);
    }

    @Override
    public final void onStop() {
        // Resets the angle to the start value before turning rotation off, so the drawable is left
        // unrotated however far it got.
        drawable.setRotation(startRotation, 0f);
        drawable.enableRotation(false);
    }

    @Override
    public final void onUpdate(long deltaTime) {
        float v = Tweener.tweenValueEaseOutCubic(startRotation, endRotation, this.progress);
        drawable.setRotation(v, 0f);
    }
}
