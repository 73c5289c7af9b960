/*
 * Static interpolation helpers; tweenValue dispatches on TweenType to the linear or the ease-out
 * cubic formula.
 */
package com.amazon.gallery.foundation.anim;

/**
 * Interpolates between two values for a progress from 0 to 1.
 */
public final class Tweener {

    private Tweener() {
    }

    public static float tweenValue(float start, float end, float progress, TweenType type) {
        switch (type) {
            case EASEOUT_CUBIC:
                return tweenValueEaseOutCubic(start, end, progress);
            default:
                return tweenValueLinear(start, end, progress);
        }
    }

    public static float tweenValueLinear(float start, float end, float progress) {
        // Progress 0 gives start and 1 gives end; values outside 0 to 1 extrapolate.
        return start + (end - start) * progress;
    }

    /**
     * Fast at first, slowing to a stop: 1 - (1 - progress)^3 of the way.
     */
    public static float tweenValueEaseOutCubic(float start, float end, float progress) {
        float remaining = 1.0f - progress;
        // Example: from 0 to 100 at progress 0.5, remaining is 0.5, so the result is 100 * (1 -
        // 0.125) = 87.5.
        return start + (end - start) * (1.0f - remaining * remaining * remaining);
    }
}
