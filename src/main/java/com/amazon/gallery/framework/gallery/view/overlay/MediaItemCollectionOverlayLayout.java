/*
 * Adds badges for each item from its media type, group type and sync state. It then calls the
 * parent for the focus-driven parts, so the badges enter the list before them.
 */
package com.amazon.gallery.framework.gallery.view.overlay;

import android.content.Context;
import android.view.View;

import com.amazon.gallery.foundation.ui.layout.LayoutType;
import com.amazon.gallery.framework.gallery.FocusType;
import com.amazon.gallery.framework.model.media.GroupType;
import com.amazon.gallery.framework.model.media.MediaItem;
import com.amazon.gallery.framework.model.media.MediaType;
import com.amazon.photos.R;

import java.util.EnumSet;
import java.util.Map;

public class MediaItemCollectionOverlayLayout extends CollectionOverlayLayout {
    private final MediaItem mediaItem;

    public MediaItemCollectionOverlayLayout(Context context, MediaItem mediaItem, Map<String, View> inflatedViewLookup, LayoutType type, EnumSet<FocusType> focusList) {
        super(context, inflatedViewLookup, type, focusList);
        this.mediaItem = mediaItem;
    }

    protected final synchronized void addComponentsToResultSet(View overlayView) {
        // Video is checked first, so a video never gets the lenticular overlay even when its group
        // type is lenticular.
        if (this.mediaItem.getType() == MediaType.VIDEO) {
            addVideoDurationOverlay(this.mediaItem, overlayView);
        } else if (GroupType.LENTICULAR == this.mediaItem.getGroupType()) {
            addComponentToResultSet(R.id.lenticular_overlay, true, overlayView);
        }
        // Pending and syncing items get the uploading badge, and the two error states get the
        // error badge; any other state adds nothing.
        switch (this.mediaItem.getSyncState()) {
            case PENDING_AUTO:
            case SYNCING:
                addComponentToResultSet(R.id.uploading_badge, true, overlayView);
                break;
            case SYNC_ERROR_TERMINAL:
            case SYNC_ERROR_TRANSIENT_AUTO:
                addComponentToResultSet(R.id.error_badge, true, overlayView);
                break;
        }
        super.addComponentsToResultSet(overlayView);
    }
}
