/*
 * Passes every show, hide, player change and key press of the platform MediaController through a
 * GalleryMediaControllerHelper, which holds the gallery's visibility and back key listeners.
 */
package com.amazon.gallery.framework.gallery.video;

import android.content.Context;
import android.view.KeyEvent;
import android.widget.MediaController;

/**
 * The platform's playback controls, with the gallery's listeners.
 */
public class GalleryMediaControllerDefaultImpl extends MediaController implements GalleryMediaController {
    private final GalleryMediaControllerHelper helper = new GalleryMediaControllerHelper();

    public GalleryMediaControllerDefaultImpl(Context context) {
        super(context);
    }

    @Override
    public void setMediaPlayer(MediaController.MediaPlayerControl mediaPlayer) {
        super.setMediaPlayer(mediaPlayer);
        // This keeps the helper on the same player as the platform controller, so the helper's
        // play-pause key toggles that player.
        helper.mediaPlayer = mediaPlayer;
    }

    @Override
    public void show(int timeout) {
        super.show(timeout);
        helper.show();
    }

    @Override
    public void hide() {
        super.hide();
        helper.hide();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The helper goes first. The platform controller sees only the keys the helper left
        // unhandled, such as a back press that no listener consumed.
        return helper.dispatchKeyEvent(event) || super.dispatchKeyEvent(event);
    }

    @Override
    public final void addOnVisibilityChangeListener(GalleryMediaController.OnVisibilityChangeListener listener) {
        helper.addOnVisibilityChangeListener(listener);
    }

    @Override
    public final void addBackKeyPressedListener(GalleryMediaController.OnBackKeyPressedListener listener) {
        helper.addBackKeyPressedListener(listener);
    }

    @Override
    public final void clearListeners() {
        helper.clearListeners();
    }
}
