/*
 * Sends single and double taps on a layout to one handler: a photo opens in the edit action on the
 * UI thread, and a video thumbnail starts playback. Any other tap gets NoOpController's single-tap
 * handling. The caller assigns editAction, activity and videoHeaderId directly, and setLayout must
 * precede any tap, since hit testing uses the layout.
 */
package com.amazon.gallery.framework.kindle.ui.controller;

import android.app.Activity;

import com.amazon.gallery.foundation.ui.controller.Controller;
import com.amazon.gallery.foundation.ui.controller.NavDirection;
import com.amazon.gallery.foundation.ui.controller.NoOpController;
import com.amazon.gallery.foundation.ui.layout.HitTestResult;
import com.amazon.gallery.foundation.ui.layout.Layout;
import com.amazon.gallery.framework.gallery.MediaItemDrawable;
import com.amazon.gallery.framework.gallery.actions.EditMediaItemAction;
import com.amazon.gallery.framework.gallery.video.PlaybackSettings;
import com.amazon.gallery.framework.gallery.video.ThumbnailDrawable;
import com.amazon.gallery.framework.model.media.MediaType;

public final class FreetimeController extends NoOpController implements Controller {
    public EditMediaItemAction editAction;
    public Activity activity;
    /**
     * Passed unchanged into the playback settings, so -1 is used if the caller never sets it.
     */
    public int videoHeaderId = -1;
    private Layout layout;

    @Override
    public final void setLayout(final Layout layout) {
        this.layout = layout;
    }

    private boolean selectPoint(final float x, final float y) {
        final HitTestResult htr = layout.hitTest(x, y);
        // With no edit action, no hit or a hit on a timeline divider, the tap gets the default
        // handling.
        if (editAction != null && htr != null && htr.layoutItem instanceof MediaItemDrawable) {
            final MediaItemDrawable drawable = (MediaItemDrawable) htr.layoutItem;
            // Photos need activity, because the edit action is posted to its UI thread; the tap
            // counts as handled straight away.
            if (drawable.getMediaItem().getType() == MediaType.PHOTO) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        editAction.execute(drawable);
                    }
                });

                return true;
            } else if (drawable instanceof ThumbnailDrawable) {
                ((ThumbnailDrawable) drawable).requestPlay(new PlaybackSettings(NavDirection.UP, videoHeaderId));
                return true;
            }
        }

        // A double tap that is not handled above also falls back to onTap, not to onDoubleTap.
        return super.onTap(x, y);
    }

    @Override
    public final boolean onTap(final float x, final float y) {
        return selectPoint(x, y);
    }

    @Override
    public final boolean onDoubleTap(final float x, final float y) {
        return selectPoint(x, y);
    }
}
