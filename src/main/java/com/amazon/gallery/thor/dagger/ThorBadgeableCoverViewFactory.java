/*
 * Wraps a plain view in the gallery's badge interface by treating it as the platform badgeable
 * cover view.
 */
package com.amazon.gallery.thor.dagger;

import amazon.widget.BadgeableCoverView;

import android.view.View;

import com.amazon.gallery.framework.gallery.widget.GalleryBadgeableCoverView;
import com.amazon.gallery.framework.kindle.amazon.BadgeableCoverViewFactory;

public final class ThorBadgeableCoverViewFactory implements BadgeableCoverViewFactory {

    @Override
    public final GalleryBadgeableCoverView convertCoverView(final View coverView) {
        // A view of any other type causes a ClassCastException here.
        return new ThorGalleryBadgeableCoverView((BadgeableCoverView)coverView);
    }
}
