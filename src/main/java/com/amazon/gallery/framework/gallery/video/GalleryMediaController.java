/*
 * The controller shows itself, optionally with a timeout, and hides itself. It reports to the
 * visibility and back-key listeners added to it, and clearListeners removes both kinds at once.
 */
package com.amazon.gallery.framework.gallery.video;

/**
 * The playback controls over a video, whose visibility changes and back key are told to
 * listeners.
 */
public interface GalleryMediaController {
    /**
     * Told when the controls show or hide.
     */
    interface OnVisibilityChangeListener {
        void show();

        void hide();

        /**
         * The controls were hidden from the keyboard.
         */
        void onHideController();
    }

    /**
     * Told when the back key is pressed on the controls.
     */
    interface OnBackKeyPressedListener {
        /**
         * @return true if the key was consumed
         */
        boolean onBackKeyPressed();
    }

    void show();

    void show(int timeout);

    void hide();

    void addOnVisibilityChangeListener(OnVisibilityChangeListener listener);

    void addBackKeyPressedListener(OnBackKeyPressedListener listener);

    void clearListeners();
}
