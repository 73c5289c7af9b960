/*
 * Answers an overlay tap by asking a tapped ThumbnailDrawable to play, with settings for inward
 * navigation.
 */
package com.amazon.gallery.framework.gallery.view.controller;

import com.amazon.gallery.foundation.ui.controller.NavDirection;
import com.amazon.gallery.foundation.ui.layout.HitTestResult;
import com.amazon.gallery.framework.gallery.video.PlaybackSettings;
import com.amazon.gallery.framework.gallery.video.ThumbnailDrawable;

/**
 * A tap on a video's play overlay plays the video; playback returns to the same item.
 */
public final class OverlayVideoController extends OverlayController {
    @Override
    protected final boolean onOverlayTap(HitTestResult hit) {
        // Any other kind of item returns false, so the tap is not taken.
        if (hit.layoutItem instanceof ThumbnailDrawable) {
            // The drawable's answer decides whether the tap counts as taken.
            return ((ThumbnailDrawable) hit.layoutItem).requestPlay(new PlaybackSettings(NavDirection.IN));
        }
        return false;
    }
}
