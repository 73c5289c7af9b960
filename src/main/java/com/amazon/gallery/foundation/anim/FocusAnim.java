package com.amazon.gallery.foundation.anim;

import com.amazon.gallery.foundation.gfx.drawable.AbstractDrawable;

/**
 * The base class for animating the drawable in some way (i.e. scale,
 * translate, rotate.
 */
public abstract class FocusAnim extends AbstractAnim {

    private TweenType tweenType;
    
    private float[] startValue;
    private float[] endValue;
    private AbstractDrawable drawable;
    
    /**
     * Creates the animation with the values passed in,
     * @param drawable    The drawable that the animation should update
     * @param duration    In Millis, duration of the animation
     * @param startValue  The starting value of the animation
     * @param endValue    The ending value of the animation
     * @param tweenType   The easing algorithm used with the animation
     */
    public FocusAnim(AbstractDrawable drawable, long duration, 
            float[] startValue, float[] endValue, TweenType tweenType) {
        super(duration);
        setDuration(duration);
        this.drawable = drawable;
        this.tweenType = tweenType;
        // Both arrays are read index by index in onUpdate, so their lengths must match.
        if (startValue.length != endValue.length) {
            throw new IllegalArgumentException("Start value and end value arrays"
                    + " must be the same length");
        }
        // Copied, so later changes to the caller's arrays do not affect the animation.
        this.startValue = new float[startValue.length];
        this.endValue = new float[endValue.length];
        for(int i = 0; i < startValue.length; i++) {
            this.startValue[i] = startValue[i];
            this.endValue[i] = endValue[i];
        }
    }
    
    /**
     * Creates the animation with optional named parameters, most of which need
     * to be set before start() is executed
     */
    public FocusAnim() {
        // startValue, endValue and tweenType stay null here; an update while startValue is null
        // throws NullPointerException.
        super(1000);
        this.drawable = AbstractDrawable.EmptyDrawable.getInstance();
    }

    /**
     * values always has the same length as startValue, one tweened entry per component.
     */
    protected abstract void updateDrawable(AbstractDrawable d, float[] values);

    @Override
    public final void onStart(){

    }

    @Override
    public final void onStop(){

    }

    @Override
    public final void onUpdate(long deltaTime){
        // A new array is built on every update and handed to updateDrawable.
        float[] values = new float[startValue.length];

        for(int i = 0; i < values.length; i++) {
            values[i] = Tweener.tweenValue(startValue[i], endValue[i],
                    this.progress, tweenType);
        }
        updateDrawable(drawable, values);
    }

}
