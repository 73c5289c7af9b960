/*
 * Adapts a platform badgeable cover view to the gallery's badge interface. Each visibility setter
 * goes through setBadgeVisible, which applies or removes one option object by its class.
 * setProgress drives the download state: it sets the progress badge, the queued badge and the
 * overlay together. It also hooks a click listener on the queued badge that cancels the download.
 * The view's tag stores the set of badge types the caller is tracking.
 */
package com.amazon.gallery.thor.dagger;

import amazon.widget.BadgeOptions;
import amazon.widget.BadgeableCoverView;
import amazon.widget.DownloadedBadgeOptions;
import amazon.widget.ErrorBadgeOptions;
import amazon.widget.OverlayBadgeOptions;
import amazon.widget.PlayBadgeOptions;
import amazon.widget.ProgressBarBadgeOptions;
import amazon.widget.QueuedBadgeOptions;
import amazon.widget.SashBadgeOptions;
import amazon.widget.SelectedBadgeOptions;

import android.graphics.drawable.Drawable;
import android.view.View;

import com.amazon.gallery.foundation.utils.di.BeanAwareActivity;
import com.amazon.gallery.framework.gallery.widget.GalleryBadgeableCoverView;
import com.amazon.gallery.framework.kindle.Keys;
import com.amazon.gallery.framework.model.ObjectID;

import java.util.Set;

public final class ThorGalleryBadgeableCoverView implements GalleryBadgeableCoverView {

    /**
     * These option objects are static, so one instance is shared by every cover view and must not
     * be changed per view.
     */
    private static final BadgeOptions NEW_BADGE = new SashBadgeOptions(SashBadgeOptions.SashBadgeState.New);
    private static final BadgeOptions QUEUED_BADGE = new QueuedBadgeOptions();
    private static final BadgeOptions ERROR_BADGE = new ErrorBadgeOptions();
    private static final BadgeOptions DOWNLOADED_BADGE = new DownloadedBadgeOptions();
    private static final BadgeOptions PLAYABLE_BADGE = new PlayBadgeOptions();
    private static final BadgeOptions OVERLAY_BADGE = new OverlayBadgeOptions();
    private static final BadgeOptions SELECTED_BADGE = new SelectedBadgeOptions();
    private final BadgeableCoverView coverView;
    /**
     * Created on the first queued progress update and retargeted on later ones, so one listener
     * stays registered per wrapper.
     */
    private RemoveDownloadClickListener clickListener;

    public ThorGalleryBadgeableCoverView(final BadgeableCoverView coverView) {
        this.coverView = coverView;
        // Every wrapped view is forced to medium badges as soon as it is wrapped.
        this.coverView.setBadgeSize(BadgeableCoverView.BadgeSize.MEDIUM);
    }

    @Override
    @SuppressWarnings("unchecked")
    public final Set<BadgeType> getTag() {
        // Unchecked, so it relies on setTag being the only writer of this view's tag.
        return (Set<BadgeType>) coverView.getTag();
    }

    @Override
    public final void setCoverDrawable(final Drawable coverDrawable) {
        coverView.setCoverDrawable(coverDrawable);
    }

    @Override
    public final void setNewBadgeVisible(final boolean newBadgeVisible) {
        setBadgeVisible(NEW_BADGE, newBadgeVisible);
    }

    @Override
    public final void setSelectedBadgeVisible(final boolean selectedBadgeVisible) {
        setBadgeVisible(SELECTED_BADGE, selectedBadgeVisible);
    }

    @Override
    public final void setProgress(final ObjectID tagId, final boolean isInQueue, final int progress, final int max) {
        if (isInQueue) {
            // Reuses the options already on the view when present, so only the percentage changes.
            ProgressBarBadgeOptions options = coverView.getBadgeOptions(ProgressBarBadgeOptions.class);
            if (options == null) {
                options = new ProgressBarBadgeOptions();
            }
            // Integer percent, e.g. progress 3 of max 4 gives 300/4 = 75. A max of 0 throws
            // ArithmeticException, and a progress above about 21 million overflows int.
            options.setProgress(progress * 100 / max);
            // The listener is registered only once, on the queued badge class. Later calls just
            // point it at the current view and id.
            if (clickListener != null) {
                clickListener.update(coverView, tagId);
            } else {
                clickListener = new RemoveDownloadClickListener(coverView, tagId);
                coverView.setBadgeOnClickListener(QUEUED_BADGE.getClass(), clickListener);
            }
            coverView.applyBadge(options);
        } else {
            // When the item leaves the queue, only the progress bar is removed here. The queued
            // and overlay badges are cleared by the two calls below.
            coverView.removeBadge(ProgressBarBadgeOptions.class);
        }
        // Queued and overlay badges always follow the queue state, whichever branch ran.
        setBadgeVisible(QUEUED_BADGE, isInQueue);
        setOverlayBadgeVisible(isInQueue);
    }

    @Override
    public final void onDownloadRequested(final ObjectID objectID) {
        // Shows an empty queued state at once, since 0 of 1 gives 0 percent.
        setProgress(objectID, true, 0, 1);
    }

    @Override
    public final void setOverlayBadgeVisible(final boolean overlayBadgeVisible) {
        setBadgeVisible(OVERLAY_BADGE, overlayBadgeVisible);
    }

    /**
     * Removal goes by option class, so it removes whichever instance of that badge type is on the
     * view.
     */
    private void setBadgeVisible(final BadgeOptions badgeOptions, final boolean badgeVisible) {
        if (badgeVisible) {
            coverView.applyBadge(badgeOptions);
        } else {
            coverView.removeBadge(badgeOptions.getClass());
        }
    }

    @Override
    public final void setStatusBadgeStatus(final Status sashStatus, final boolean visible) {
        // Any status value not listed here leaves the badges unchanged.
        switch (sashStatus) {
            case ERROR:
                setBadgeVisible(ERROR_BADGE, visible);
                break;
            case LOCAL:
                setBadgeVisible(DOWNLOADED_BADGE, visible);
                break;
            case PLAYABLE:
                setBadgeVisible(PLAYABLE_BADGE, visible);
                break;
        }
    }

    @Override
    public final void setTag(final Set<BadgeType> tag) {
        coverView.setTag(tag);
    }

    /**
     * Static nested class, so it holds no reference to the wrapper, only to the cover view and the
     * item id it was last given.
     */
    private static final class RemoveDownloadClickListener implements View.OnClickListener {

        private BadgeableCoverView coverView;
        private ObjectID tagId;

        /**
         * Delegates to update, so construction and retargeting set the same fields.
         */
        private RemoveDownloadClickListener(final BadgeableCoverView coverView, final ObjectID tagId) {
            update(coverView, tagId);
        }

        private void update(final BadgeableCoverView coverView, final ObjectID tagId) {
            this.coverView = coverView;
            this.tagId = tagId;
        }

        @Override
        public final void onClick(final View v) {
            ((BeanAwareActivity) v.getContext()).getApplicationBean(Keys.GALLERY_DOWNLOAD_MANAGER).removeDownload(tagId);
            // The view's context must be a bean-aware activity, or the cast above throws before
            // the download is removed. Only the progress bar is removed here, and the queued badge
            // stays until the next setProgress.
            coverView.removeBadge(ProgressBarBadgeOptions.class);
        }
    }
}
