/*
 * Plays a lenticular item by adding a full-size FadingImageView to the container. A rotation
 * controller picks frame indexes, which come back through onFrameUpdate and are decoded from the
 * frames' file paths. stop undoes play: it pauses the controller, removes the view and resets the
 * shown frame.
 */
package com.amazon.gallery.framework.gallery.lenticular;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.view.ViewGroup;

import com.amazon.gallery.framework.gallery.view.android.SingleViewMediaPlayer;
import com.amazon.gallery.framework.model.media.Lenticular;
import com.amazon.gallery.framework.model.media.MediaItem;

import java.util.Collections;
import java.util.List;

/**
 * Plays a lenticular photo: as the device turns, its frames fade one into the next.
 */
public final class LenticularViewer implements SingleViewMediaPlayer, LenticularFrameReceiver {
    /**
     * Paths of the frame files. The list is empty until a Lenticular item with frames is played,
     * and with no frames nothing is drawn.
     */
    private List<String> frames = Collections.emptyList();
    private FadingImageView imageView;
    private LenticularController controller;
    /**
     * -1 means no frame is shown, so the first valid index always differs from it and gets
     * decoded.
     */
    private int shownFrame = -1;

    /**
     * The container must belong to an activity, whose sensors turn the frames.
     */
    @Override
    public final void play(MediaItem mediaItem, ViewGroup container) {
        if (mediaItem instanceof Lenticular && ((Lenticular) mediaItem).getFrames() != null) {
            frames = ((Lenticular) mediaItem).getFrames();
        }
        imageView = new FadingImageView(container.getContext());
        container.addView(imageView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // The cast throws ClassCastException if the container's context is not an Activity.
        controller = new RotationLenticularController((Activity) container.getContext(), this);
        controller.setFrameCount(frames.size());
        // Starts on the middle frame: with 7 frames, 7 / 2 = 3. With no frames, index 0 is out of
        // range and nothing is shown.
        onFrameUpdate(frames.size() / 2);
        controller.onResume();
    }

    @Override
    public final void stop() {
        if (controller != null) {
            controller.onPause();
            controller = null;
        }
        if (imageView != null && imageView.getParent() != null) {
            ((ViewGroup) imageView.getParent()).removeView(imageView);
        }
        imageView = null;
        shownFrame = -1;
    }

    @Override
    public final void onFrameUpdate(int newFrameIndex) {
        // Skips a repeat of the shown frame to avoid decoding the file again. It also ignores
        // indexes outside the list and calls that arrive after stop, when imageView is null.
        if (imageView == null || newFrameIndex == shownFrame || newFrameIndex < 0 || newFrameIndex >= frames.size()) {
            return;
        }
        shownFrame = newFrameIndex;
        imageView.setBitmap(BitmapFactory.decodeFile(frames.get(newFrameIndex)));
    }
}
