/*
 * Configures the platform media controller with a fixed layout and hides its fast-forward, morph
 * and divider views. A GalleryMediaControllerHelper receives the media player, every show and hide
 * call, key events and listener registrations. Each show or hide reaches the helper after the
 * superclass has handled it. A key event is checked first for a press that leaves the seek bar,
 * then offered to the helper, then to the superclass.
 */
package com.amazon.gallery.thor.video;

import amazon.widget.MediaController;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.amazon.gallery.framework.gallery.video.GalleryMediaController;
import com.amazon.gallery.framework.gallery.video.GalleryMediaControllerHelper;
import com.amazon.photos.R;

public class ThorMediaController extends MediaController implements GalleryMediaController {
    /**
     * Receives the same media player and show/hide calls as the superclass, so its state follows
     * the controller.
     */
    private final GalleryMediaControllerHelper helper = new GalleryMediaControllerHelper();

    public ThorMediaController(final Context context) {
        super(context);
        init();
    }


    public ThorMediaController(final Context context, final boolean useFastForward) {
        super(context, useFastForward);
        init();
    }


    public ThorMediaController(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Called from each constructor, so a subclass override runs before that subclass's own field
     * initializers. Overrides should call super.init first, as FreetimeMediaController does,
     * because the views they look up exist only after refreshLayout.
     */
    protected void init() {
        setMainLayout(MainLayout.FULL_STACKED_MINIMAL);
        setMiniPlayerLayout(MiniPlayerLayout.VIDEO);
        setControlsAreaLayout(ControlsAreaLayout.STANDARD);
        setBackJumpTime(30 * 1000);
        refreshLayout(); // Apply layout changes.
        // These lookups need the views that refreshLayout built for the layouts chosen above.
        ViewGroup clusterView = (ViewGroup) findViewById(R.id.MC_controlsArea);
        View fastForward = clusterView.findViewById(R.id.MC_controlFastForward);
        fastForward.setVisibility(View.GONE);
        View morph = clusterView.findViewById(R.id.MC_controlMorph);
        morph.setVisibility(View.GONE);
        View divider = clusterView.findViewById(R.id.MC_divider);
        divider.setVisibility(View.GONE);
    }

    @Override
    public void setMediaPlayer(android.widget.MediaController.MediaPlayerControl mediaPlayer) {
        super.setMediaPlayer(mediaPlayer);
        helper.mediaPlayer = mediaPlayer;
    }

    @Override
    public void show() {
        super.show();
        helper.show();
    }

    @Override
    public void hide() {
        super.hide();
        helper.hide();
    }

    /**
     * The timed variant notifies the helper too, but does not pass the timeout on.
     */
    @Override
    public void show(int timeout) {
        super.show(timeout);
        helper.show();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean handled = true;
        // A D-pad up press while the seek bar has focus is consumed here and never reaches the
        // helper or the superclass.
        if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP && event.getAction() == KeyEvent.ACTION_DOWN && findViewById(R.id.MC_seekbar).hasFocus()) {
            // Moving up from the seekbar hides the controller
            super.hide();
            // The code calls super.hide instead of hide, so the helper's hide is skipped and each
            // visibility listener is told directly.
            for (GalleryMediaController.OnVisibilityChangeListener listener: helper.visibilityChangeListeners) {
                listener.onHideController();
            }
        } else if (!helper.dispatchKeyEvent(event)) {
            handled = super.dispatchKeyEvent(event);
        }

        return handled;
    }


    @Override
    public final void addOnVisibilityChangeListener(GalleryMediaController.OnVisibilityChangeListener listener) {
        helper.addOnVisibilityChangeListener(listener);
    }

    @Override
    public final void clearListeners() {
        helper.clearListeners();
    }

    @Override
    public final void addBackKeyPressedListener(GalleryMediaController.OnBackKeyPressedListener listener) {
        helper.addBackKeyPressedListener(listener);
    }
}
