/*
 * Contract for a context bar that reacts to visibility, lifecycle and rotation.
 */
package com.amazon.gallery.framework.gallery.cab;

public interface ContextBar<T> extends SelectionChecker<T> {
    void hide();

    void onPause();

    void onResume();

    void onRotation(int i);

    void show();
}
