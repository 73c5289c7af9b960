/*
 * Callback through which a recognised gesture object, with its type and state, is handed on.
 */
package com.amazon.gallery.foundation.touch.gestures.listener;

import com.amazon.gallery.foundation.touch.gestures.template.Gesture;

/**
 * Receives the gestures TouchStateMachine recognises.
 */
public interface GestureListener {
    void onGestureHandler(Gesture gesture);
}
