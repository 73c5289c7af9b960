/*
 * Selects the curve Tweener.tweenValue applies; every value except EASEOUT_CUBIC is treated as
 * linear.
 */
package com.amazon.gallery.foundation.anim;

/**
 * Easing curves of Tweener.
 */
public enum TweenType {
    LINEAR,
    EASEOUT_CUBIC
}
