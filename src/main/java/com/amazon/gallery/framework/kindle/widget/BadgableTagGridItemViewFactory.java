/*
 * Builds grid item views for tags and decorates them with badges such as selected, new content,
 * upload state and network error. A view's ViewHolder is given a badge cover lazily by
 * wrapAsBadgeable, and the cover's tag holds the set of badges currently shown. toggleBadge keeps
 * that set and the visible badges in step. getView resolves each tag to a single badge by priority
 * in getBadgeType, clears a stale selection badge, then enables the chosen badge. setBoundingSize
 * creates the empty placeholder drawable; before its first call the cover drawable is set to null.
 */
package com.amazon.gallery.framework.kindle.widget;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.amazon.gallery.framework.gallery.cab.SelectionChecker;
import com.amazon.gallery.framework.gallery.widget.GalleryBadgeableCoverView;
import com.amazon.gallery.framework.gallery.widget.TagGridItemViewFactory;
import com.amazon.gallery.framework.gallery.widget.ViewHolder;
import com.amazon.gallery.framework.kindle.amazon.BadgeableCoverViewFactory;
import com.amazon.gallery.framework.kindle.amazon.KindleFrameworkDependencyInjector;
import com.amazon.gallery.framework.model.Persistable;
import com.amazon.gallery.framework.model.tags.Tag;
import com.amazon.gallery.framework.model.tags.TagProperty;
import com.amazon.gallery.framework.network.connectivity.NetworkConnectivity;
import com.amazon.photos.R;

import java.util.HashSet;
import java.util.Set;

import javax.inject.Inject;

public final class BadgableTagGridItemViewFactory extends TagGridItemViewFactory {

    /**
     * Converts the inflated cover into the badge cover view; it is set by the injection in the
     * constructor.
     */
    @Inject
    BadgeableCoverViewFactory factory;

    private final NetworkConnectivity networkConnectivityManager;
    /**
     * Null until setSelectionChecker is called; while it is null, no tag counts as selected.
     */
    private SelectionChecker<Tag> selectionChecker;
    /**
     * Placeholder cover drawable, rebuilt by setBoundingSize and null before its first call.
     */
    private Drawable fakeCoverDrawable = null;

    @Override
    public final View createCoverView(final ViewHolder viewHolder, final Persistable tag) {
        final ViewGroup coverView = (ViewGroup) super.createCoverView(viewHolder, (Tag) tag);

        // Only tags that need a badge get the badge cover here; the others are wrapped later by
        // enableBadge if a badge appears.
        if (getBadgeType((Tag) tag) != GalleryBadgeableCoverView.BadgeType.NO_STATE)
            return wrapAsBadgeable(coverView, viewHolder);

        return coverView;
    }

    @Override
    public final View getView(final Persistable data, final View view) {
        // Both overloads cast to Tag and delegate to the private getView, so data of any other
        // type throws ClassCastException.
        return getView((Tag) data, view);
    }

    @Override
    public final View getView(final Object data, final View view) {
        return getView((Tag) data, view);
    }

    public BadgableTagGridItemViewFactory(final NetworkConnectivity networkConnectivityManager) {
        this.networkConnectivityManager = networkConnectivityManager;
        this.selectionChecker = null;
        KindleFrameworkDependencyInjector.inject(this);
    }

    private View wrapAsBadgeable(final ViewGroup coverView, final ViewHolder viewHolder) {
        // The layout is inflated without a parent only to obtain its cover child.
        final ViewGroup badgableCoverView = (ViewGroup)View.inflate(context, R.layout.badgable_cover_view, null);
        final View newView = badgableCoverView.findViewById(R.id.cover);
        newView.setLayoutParams(new FrameLayout.LayoutParams(context.getResources().getDimensionPixelSize(R.dimen.GRID_ALBUM_IMAGE_WIDTH),
                context.getResources().getDimensionPixelSize(R.dimen.GRID_ALBUM_IMAGE_HEIGHT)));
        // The child must be detached first, because Android refuses to add a view that already has
        // a parent to coverView.
        badgableCoverView.removeView(newView);
        viewHolder.badges = factory.convertCoverView(newView);
        // A fresh empty set stored as the cover's tag is the badge state that toggleBadge reads
        // and updates.
        viewHolder.badges.setTag(new HashSet<GalleryBadgeableCoverView.BadgeType>());
        coverView.addView(newView);
        // Returns the same coverView, now holding the badge cover as an extra child.
        return coverView;
    }

    /**
     * Returns the number of entries left in the badge set, or 0 without any change when the cover
     * has no set.
     */
    private int toggleBadge(final GalleryBadgeableCoverView cover, final GalleryBadgeableCoverView.BadgeType newBadge, final boolean enable) {
        final Set<GalleryBadgeableCoverView.BadgeType> badges = cover.getTag();
        if(badges != null) {
            if(enable) {
                // Enabling NO_STATE disables every badge whose val is below NO_STATE's val, then
                // records NO_STATE itself in the set.
                if(newBadge == GalleryBadgeableCoverView.BadgeType.NO_STATE) { // no state -> remove all badges
                    for(final GalleryBadgeableCoverView.BadgeType curBadge : GalleryBadgeableCoverView.BadgeType.values()) {
                        if (GalleryBadgeableCoverView.BadgeType.NO_STATE.val > curBadge.val)
                            toggleBadge(cover, curBadge, false);
                    }
                }
                else {
                    // Re-enabling a badge that is already present returns early and does not
                    // reapply its visibility.
                    if(badges.contains(newBadge))
                        return badges.size();

                    // Badges sharing newBadge's val are disabled first so that only one of them
                    // stays. This also disables newBadge itself, whose visibility is switched back
                    // on below.
                    for(final GalleryBadgeableCoverView.BadgeType curBadge : GalleryBadgeableCoverView.BadgeType.values()) {
                        if(curBadge.val == newBadge.val)
                            toggleBadge(cover, curBadge, false);
                    }
                }

                badges.add(newBadge);
            }
            else
                badges.remove(newBadge);

            // NOT_UPLOADED and NO_NETWORK both show the ERROR status. UPLOADING only acts when
            // disabled, by clearing the progress, and NO_STATE changes nothing visible.
            switch(newBadge) {
                case SELECTED:      cover.setSelectedBadgeVisible(enable);  break;
                case NEW_CONTENT:   cover.setNewBadgeVisible(enable);       break;
                case UPLOADED:      cover.setStatusBadgeStatus(GalleryBadgeableCoverView.Status.LOCAL, enable);  break;
                case PLAYABLE:      cover.setStatusBadgeStatus(GalleryBadgeableCoverView.Status.PLAYABLE, enable); break;
                case NOT_UPLOADED:
                case NO_NETWORK:    cover.setStatusBadgeStatus(GalleryBadgeableCoverView.Status.ERROR, enable); break;
                case HIGHLIGHT:     cover.setOverlayBadgeVisible(enable);    break;
                case UPLOADING:     if(!enable)
                                        cover.setProgress(null, false, 0, 0);
                                    break;

            }

            return badges.size();
        }

        return 0;
    }

    public final void setSelectionChecker(final SelectionChecker<Tag> checker) {
        this.selectionChecker = checker;
    }

    private View getView(final Tag tag, final View view) {
        final View coverView = super.getView(tag, view);
        // A reused view may still show the selection badge from its previous tag, so that badge is
        // cleared unless this tag is selected.
        if(selectionChecker == null || !selectionChecker.isSelected(tag))
            disableBadge(coverView, GalleryBadgeableCoverView.BadgeType.SELECTED);
        enableBadge(coverView, getBadgeType(tag));

        return coverView;
    }

    /**
     * Picks one badge by first match: null tag, selected, new content, not uploaded, uploading,
     * uploaded. A tag with both NEW_CONTENT and UPLOADED gets NEW_CONTENT, and a NOT_UPLOADED tag
     * gets NOT_UPLOADED when online and NO_NETWORK when offline.
     */
    private GalleryBadgeableCoverView.BadgeType getBadgeType(final Tag tag) {
        if (tag == null)
            return GalleryBadgeableCoverView.BadgeType.NO_STATE;
        if(selectionChecker != null && selectionChecker.isSelected(tag))
            return GalleryBadgeableCoverView.BadgeType.SELECTED;
        if(tag.hasProperty(TagProperty.NEW_CONTENT))
            return GalleryBadgeableCoverView.BadgeType.NEW_CONTENT;
        if(tag.hasProperty(TagProperty.NOT_UPLOADED))
            return networkConnectivityManager.isNetworkConnected() ? GalleryBadgeableCoverView.BadgeType.NOT_UPLOADED : GalleryBadgeableCoverView.BadgeType.NO_NETWORK;
        if(tag.hasProperty(TagProperty.UPLOADING))
            return GalleryBadgeableCoverView.BadgeType.UPLOADING;
        if(tag.hasProperty(TagProperty.UPLOADED))
            return GalleryBadgeableCoverView.BadgeType.UPLOADED;

        return GalleryBadgeableCoverView.BadgeType.NO_STATE;
    }

    public final void enableBadge(final View view, final GalleryBadgeableCoverView.BadgeType badgeType) {
        final ViewHolder coverHolder = (ViewHolder)view.getTag();
        // Skips views without a holder, and unwrapped views asked for NO_STATE, since there is
        // nothing to show or clear.
        if(coverHolder == null || (coverHolder.badges == null && badgeType.equals(GalleryBadgeableCoverView.BadgeType.NO_STATE)))
            return;
        // Wraps the view lazily the first time a badge is needed.
        if(coverHolder.badges == null)
            wrapAsBadgeable((ViewGroup)view, coverHolder);
        final GalleryBadgeableCoverView gameCenterGridItemViewCover = coverHolder.badges;
        // Sets the placeholder drawable, which disableBadge clears again once the badge set is
        // empty.
        gameCenterGridItemViewCover.setCoverDrawable(fakeCoverDrawable);
        toggleBadge(gameCenterGridItemViewCover, badgeType, true);
    }

    public final void disableBadge(final View view, final GalleryBadgeableCoverView.BadgeType badgeType) {
        final ViewHolder coverHolder = (ViewHolder)view.getTag();
        // Views that were never wrapped have no badges to remove.
        if(coverHolder == null || coverHolder.badges == null)
            return;
        final GalleryBadgeableCoverView cover = coverHolder.badges;
        final int badgesLeft = toggleBadge(cover, badgeType, false);
        // The placeholder is cleared only when the set is empty. NO_STATE counts as an entry, so a
        // set holding only NO_STATE keeps the placeholder.
        if(badgesLeft == 0)
            cover.setCoverDrawable(null);
    }

    @Override
    public final void setBoundingSize(final int boundingSize) {
        super.setBoundingSize(boundingSize);
        // Each call replaces the placeholder, so later enableBadge calls use the new size, while
        // covers already set keep the old instance.
        fakeCoverDrawable = new FakeDrawable(boundingSize);
    }

    /**
     * Draws nothing and ignores alpha and color filters. It only reports a square intrinsic size
     * equal to boundingSize, so 120 gives 120 by 120.
     */
    private static final class FakeDrawable extends Drawable {

        private final int boundingSize;

        private FakeDrawable(final int boundingSize) {
            this.boundingSize = boundingSize;
        }

        @Override
        public final void draw(final Canvas canvas) {}

        @Override
        public final void setAlpha(final int alpha) {}

        @Override
        public final void setColorFilter(final ColorFilter cf) {}

        @Override
        public final int getOpacity() {
            return PixelFormat.UNKNOWN;
        }

        @Override
        public final int getIntrinsicHeight() {
            return boundingSize;
        }

        @Override
        public final int getIntrinsicWidth() {
            return boundingSize;
        }

    }

}
