/*
 * Keeps the navigation pane's highlighted entry in step with the gallery view. On each view-state
 * change it maps the descriptor's collection type to a Page and hands that Page to the pane's
 * select method.
 */
package com.amazon.gallery.thor.app.ui.navigation;

import com.amazon.gallery.framework.gallery.view.NoOpViewStateListener;
import com.amazon.gallery.framework.gallery.view.ViewDescriptor;
import com.amazon.gallery.framework.kindle.activity.Page;
import com.amazon.gallery.framework.model.media.CommonMediaProperty;
import com.amazon.gallery.framework.model.media.MediaType;

public final class GalleryPanelViewListener extends NoOpViewStateListener {
    private final ThorNavigationPane navPane;

    public GalleryPanelViewListener(ThorNavigationPane navPane) {
        this.navPane = navPane;
    }

    @Override
    public final void onViewStateChange(ViewDescriptor viewDescriptor, boolean forceReload) {
        // Stays null for media properties other than CAMERA, media types other than VIDEO, and
        // unlisted collection types. In that case select records null as the selected page and
        // leaves the current highlight unchanged.
        Page result = null;
        switch(viewDescriptor.collectionType) {
        case EVERYTHING:
            result = Page.ALL;
            break;
        case MEDIA_PROPERTY:
            if (viewDescriptor.mediaProperty == CommonMediaProperty.CAMERA) {
                result = Page.CAMERA_ROLL;
            }
            break;
        case MEDIA_TYPE:
            if (viewDescriptor.mediaType == MediaType.VIDEO) {
                result = Page.VIDEO;
            }
            break;
        case TAG:
            // A tag maps to a fresh Source page, which select matches against menu data with
            // equals rather than by identity.
            result = new Page.Source(viewDescriptor.getTag());
            break;
        default:
            break;
        }
        navPane.select(result);
    }
}
