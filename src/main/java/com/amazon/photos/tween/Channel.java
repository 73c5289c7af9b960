/*
 * Holds one tweened value, which Tweener moves through update each frame and listeners read
 * through getValue. The value stays at its start until the delay has passed, and at its end from
 * delay plus duration on.
 */
package com.amazon.photos.tween;

/**
 * One value that a {@link Tweener} moves from a start to an end value: it starts moving after a
 * delay and takes the given duration, both in milliseconds from the tween's start.
 */
public class Channel {

    private final TweenType type;
    private final long delay;
    private final long duration;
    private final float startValue;
    private final float endValue;
    private float value;

    public Channel(final TweenType type, final long delay, final long duration, final float startValue, final float endValue) {
        this.type = type;
        this.delay = delay;
        this.duration = duration;
        this.startValue = startValue;
        this.endValue = endValue;
        this.value = startValue;
    }

    public float getStartValue() {
        return startValue;
    }

    /**
     * @return the value at the last update.
     */
    public float getValue() {
        return value;
    }

    /**
     * Moves the value to where it is the given time after the tween's start.
     *
     * @return whether the value reached its end.
     */
    boolean update(final long elapsed) {
        // With delay 100, duration 400 and elapsed 300, time is 200, so tweenValue gets proportion
        // 0.5 and a 0-to-1 channel reads 0.5.
        final long time = elapsed - delay;
        // Checked before dividing, so a zero duration jumps straight to the end value once the
        // delay has passed, with no division by zero.
        final boolean complete = time >= duration;
        if (complete) {
            value = endValue;
        } else if (time > 0) {
            value = Tweener.tweenValue(startValue, endValue, time / (float) duration, type);
        }
        return complete;
    }
}
