/*
 * Holds the state shared behind the gallery's media controller: the player it drives and two
 * listener lists, fed by the controller's show, hide and key calls. The lists are copy-on-write,
 * so a listener may add or clear listeners while the others are being told, without breaking the
 * loop.
 */
package com.amazon.gallery.framework.gallery.video;

import android.view.KeyEvent;
import android.widget.MediaController;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The listeners of a {@link GalleryMediaController} and the keys it handles itself: back goes to
 * the back key listeners, play and pause go to the player.
 */
public final class GalleryMediaControllerHelper {
    /**
     * This is null until the controller's setMediaPlayer runs, and the play-pause key is left
     * unhandled while it is null.
     */
    public MediaController.MediaPlayerControl mediaPlayer;
    public final List<GalleryMediaController.OnVisibilityChangeListener> visibilityChangeListeners =
            new CopyOnWriteArrayList<GalleryMediaController.OnVisibilityChangeListener>();
    private final List<GalleryMediaController.OnBackKeyPressedListener> backKeyPressedListeners =
            new CopyOnWriteArrayList<GalleryMediaController.OnBackKeyPressedListener>();

    public final void show() {
        for (GalleryMediaController.OnVisibilityChangeListener listener : visibilityChangeListeners) {
            listener.show();
        }
    }

    public final void hide() {
        for (GalleryMediaController.OnVisibilityChangeListener listener : visibilityChangeListeners) {
            listener.hide();
        }
    }

    /**
     * @return true if the key was handled here
     */
    public final boolean dispatchKeyEvent(KeyEvent event) {
        // Only the press is handled here. The matching release returns false and so goes on to the
        // platform controller.
        if (event.getAction() != KeyEvent.ACTION_DOWN) {
            return false;
        }
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_BACK:
                boolean consumed = false;
                for (GalleryMediaController.OnBackKeyPressedListener listener : backKeyPressedListeners) {
                    // Every listener is told, even after one has consumed the press, because |=
                    // does not short-circuit. With no listeners the back press is not consumed.
                    consumed |= listener.onBackKeyPressed();
                }
                return consumed;
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                if (mediaPlayer == null) {
                    return false;
                }
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                } else {
                    mediaPlayer.start();
                }
                // The press counts as handled whether it paused the player or started it.
                return true;
            default:
                return false;
        }
    }

    public final void addOnVisibilityChangeListener(GalleryMediaController.OnVisibilityChangeListener listener) {
        visibilityChangeListeners.add(listener);
    }

    public final void addBackKeyPressedListener(GalleryMediaController.OnBackKeyPressedListener listener) {
        backKeyPressedListeners.add(listener);
    }

    public final void clearListeners() {
        visibilityChangeListeners.clear();
        backKeyPressedListeners.clear();
    }
}
