/*
 * Navigation requests, with a mapping from D-pad and enter key codes.
 */
package com.amazon.gallery.foundation.ui.controller;

import android.view.KeyEvent;

/**
 * A navigation request: a move to a neighbouring item, focus entering or leaving the view (IN,
 * OUT), or opening the focused item (ENTER).
 */
public enum NavDirection {
    LEFT,
    RIGHT,
    UP,
    DOWN,
    IN,
    OUT,
    ENTER;

    /**
     * @return the direction of a D-pad or enter key, or null for any other key
     */
    public static NavDirection getDirectionForKey(int keyCode) {
        // IN and OUT never come from a key.
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
                return LEFT;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                return RIGHT;
            case KeyEvent.KEYCODE_DPAD_UP:
                return UP;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                return DOWN;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            // Both the D-pad centre and the enter key open the focused item.
            case KeyEvent.KEYCODE_ENTER:
                return ENTER;
            default:
                // A null result means the key is not a navigation key and should be left to other
                // handling.
                return null;
        }
    }
}
