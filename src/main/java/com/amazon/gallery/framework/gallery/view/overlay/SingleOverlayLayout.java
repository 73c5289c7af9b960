/*
 * Overlay for a single item, inflated from the play button layout. Only videos get components: a
 * play button, plus the badge and duration text from the base class.
 */
package com.amazon.gallery.framework.gallery.view.overlay;

import android.content.Context;
import android.view.View;

import com.amazon.gallery.foundation.ui.layout.LayoutType;
import com.amazon.gallery.framework.model.media.MediaItem;
import com.amazon.gallery.framework.model.media.MediaType;
import com.amazon.photos.R;

import java.util.Map;

public final class SingleOverlayLayout extends CommonOverlayLayout {
    private final MediaItem mediaItem;

    public SingleOverlayLayout(Context context, MediaItem mediaItem, Map<String, View> inflatedViewLookup, LayoutType type) {
        super(context, inflatedViewLookup, type);
        this.mediaItem = mediaItem;
    }

    protected final void addComponentsToResultSet(View overlayView) {
        // Items that are not videos add nothing, so layout returns the list without new entries.
        if (this.mediaItem.getType() == MediaType.VIDEO) {
            addComponentToResultSet(R.id.video_play_button, true, overlayView);
            addVideoDurationOverlay(this.mediaItem, overlayView);
        }
    }

    protected final int getOverlayViewId() {
        return R.layout.video_play_button_overlay;
    }
}
