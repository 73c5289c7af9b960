/*
 * Picks overlay parts for items in a collection, each added only when the focus set given at
 * construction holds the matching FocusType. It inflates the shared media item overlay layout and
 * never adds the favorite marker.
 */
package com.amazon.gallery.framework.gallery.view.overlay;

import android.content.Context;
import android.view.View;

import com.amazon.gallery.foundation.ui.layout.LayoutType;
import com.amazon.gallery.framework.gallery.FocusType;
import com.amazon.photos.R;

import java.util.EnumSet;
import java.util.Map;

public class CollectionOverlayLayout extends CommonOverlayLayout {
    private final EnumSet<FocusType> focusList;

    public CollectionOverlayLayout(Context context, Map<String, View> inflatedViewLookup, LayoutType type, EnumSet<FocusType> focusList) {
        super(context, inflatedViewLookup, type);
        this.focusList = focusList;
    }

    protected int getOverlayViewId() {
        return R.layout.media_item_overlay;
    }

    protected synchronized void addComponentsToResultSet(View overlayView) {
        // MULTISELECT turns on both the highlight and the selection marker, the two children that
        // MultiSelectDrawableManager animates.
        addComponentToResultSet(R.id.highlight, this.focusList.contains(FocusType.MULTISELECT), overlayView);
        addComponentToResultSet(R.id.favoriteMarker, false, overlayView);
        addComponentToResultSet(R.id.selectedMarker, this.focusList.contains(FocusType.MULTISELECT), overlayView);
        // NAVIGATION, ACCESSIBILITY and WHISPER_PLAY each enable one border.
        addComponentToResultSet(R.id.focusBorder, this.focusList.contains(FocusType.NAVIGATION), overlayView);
        addComponentToResultSet(R.id.accessibilityFocusBorder, this.focusList.contains(FocusType.ACCESSIBILITY), overlayView);
        addComponentToResultSet(R.id.whisperPlayFocusBorder, this.focusList.contains(FocusType.WHISPER_PLAY), overlayView);
    }
}
