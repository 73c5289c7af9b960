/*
 * A collection overlay that inflates its own layout and hides the video duration text. It keeps
 * the play badge, the sync badges and the focus parts it inherits.
 */
package com.amazon.gallery.framework.gallery.view.overlay;

import android.content.Context;
import android.view.View;

import com.amazon.gallery.foundation.ui.layout.LayoutType;
import com.amazon.gallery.framework.gallery.FocusType;
import com.amazon.gallery.framework.model.media.MediaItem;
import com.amazon.photos.R;

import java.util.EnumSet;
import java.util.Map;

public final class FreetimeCollectionOverlayLayout extends MediaItemCollectionOverlayLayout {
    public FreetimeCollectionOverlayLayout(Context context, MediaItem mediaItem, Map<String, View> inflatedViewLookup, LayoutType type, EnumSet<FocusType> focusList) {
        super(context, mediaItem, inflatedViewLookup, type, focusList);
    }

    /**
     * Returning false makes addVideoDurationOverlay add only the play badge.
     */
    protected final boolean showVideoDuration() {
        return false;
    }

    protected final int getOverlayViewId() {
        return R.layout.media_item_overlay_freetime;
    }
}
