package com.amazon.gallery.foundation.anim;

import com.amazon.gallery.foundation.gfx.drawable.AbstractDrawable;

public final class ScaleAnim extends FocusAnim {

    /**
     * Creates the animation with the values passed in,
     * @param drawable    The drawable that the animation should update
     * @param duration    In Millis, duration of the animation
     * @param startValue  The starting value of the animation
     * @param endValue    The ending value of the animation
     * @param tweenType   The easing algorithm used with the animation
     */
    public ScaleAnim(AbstractDrawable drawable,
                     long duration, float[] startValue,
                     float[] endValue, TweenType tweenType) {

        super(drawable, duration, startValue, endValue, tweenType);
    }
    
    /**
     * Creates the animation with optional named parameters, most of which need
     * to be set before start() is executed
     */
    public ScaleAnim() {
       // Leaves the start and end values unset, so updates fail until values exist.
       super();
    }
    
    @Override
    protected final void updateDrawable(AbstractDrawable d, float[] values) {
        // Checked on every update, not at construction. Only values[0..2] are used as X, Y, Z;
        // extra entries are ignored.
        if (values.length < 3) throw new IllegalArgumentException(
                "Array length must be 3"
                        + "or greater");
        d.setScale(values[0], values[1], values[2]);
    }
}
