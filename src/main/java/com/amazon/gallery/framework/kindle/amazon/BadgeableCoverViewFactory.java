/*
 * Declares one conversion from an Android View to a GalleryBadgeableCoverView.
 */
package com.amazon.gallery.framework.kindle.amazon;

import android.view.View;

import com.amazon.gallery.framework.gallery.widget.GalleryBadgeableCoverView;

public interface BadgeableCoverViewFactory {
    GalleryBadgeableCoverView convertCoverView(View view);
}
