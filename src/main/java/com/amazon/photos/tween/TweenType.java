package com.amazon.photos.tween;

/**
 * How a tweened value moves from its start to its end over time.
 */
public enum TweenType {
    /** At a constant rate. */
    LINEAR
}
