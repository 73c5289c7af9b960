/*
 * Callback pair for an animation's start and stop transitions.
 */
package com.amazon.gallery.foundation.anim;

/**
 * Told when an animation starts and when it stops.
 */
public interface AnimationListener {
    void onStart();

    void onStop();
}
