/*
 * Adapts the base single-item controller to media items. Double taps are claimed only on
 * ThumbnailDrawable hits, zooming in by pinch is capped for thumbnails and GIF images, and the
 * ENTER direction toggles full screen through the ViewManager instead of moving. setViewManager
 * must be called before an ENTER navigation arrives.
 */
package com.amazon.gallery.framework.gallery.view.controller;

import com.amazon.gallery.foundation.ui.controller.NavDirection;
import com.amazon.gallery.foundation.ui.controller.SingleController;
import com.amazon.gallery.foundation.ui.layout.HitTestResult;
import com.amazon.gallery.framework.gallery.MediaItemDrawable;
import com.amazon.gallery.framework.gallery.video.ThumbnailDrawable;
import com.amazon.gallery.framework.gallery.view.ViewManager;

public final class MediaAwareSingleController extends SingleController {
    private ViewManager viewManager;

    @Override
    public final boolean onDoubleTap(final float x, final float y) {
        // hitTest can return null, which the next line checks before reading layoutItem.
        final HitTestResult ret = super.layout.hitTest(x, y);
        // Returns true for thumbnail hits without doing anything else, which marks the double tap
        // as handled for them only.
        return ret != null && ret.layoutItem != null && ret.layoutItem instanceof ThumbnailDrawable;
    }

    @Override
    public final boolean onPinch(final float x1, final float y1, final float x2, final float y2, final float scaleFactor) {
        float delta = scaleFactor;
        // The cap applies when the focused item is a MediaItemDrawable that is either a
        // ThumbnailDrawable or has MIME type image/gif. For those, a factor of 1.3 is clamped to 1
        // while 0.8 passes through unchanged.
        if (super.pinchContext.hasFocused()
                && (super.pinchContext.focused instanceof MediaItemDrawable) && (
                super.pinchContext.focused instanceof ThumbnailDrawable || ((MediaItemDrawable)super.pinchContext.focused)
                .getMediaItem().getMIMEType().equals("image/gif"))) {
            // only allow pinching in to zoom out
            delta = Math.min(1, delta);
        }
        return super.onPinch(x1, y1, x2, y2, delta);
    }

    @Override
    public final int navigateTo(final int index, final NavDirection direction) {
        // On ENTER the incoming index is returned unchanged, so the current selection stays where
        // it was.
        int selected = index;
        if (direction == NavDirection.ENTER) {
            // Enter toggles full screen instead of navigating.
            viewManager.toggleFullScreen();
        } else {
            selected = super.navigateTo(index, direction);
        }
        return selected;
    }

    public final void setViewManager(final ViewManager viewManager) {
        this.viewManager = viewManager;
    }
}
