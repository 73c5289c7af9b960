package com.amazon.gallery.framework.gallery.widget;

import android.graphics.drawable.Drawable;

import com.amazon.gallery.framework.model.ObjectID;

import java.util.Set;

/**
 * A cover view that can show badges and download progress.
 *
 */
public interface GalleryBadgeableCoverView {

    /**
     * val is not unique: NO_NETWORK through NEW_CONTENT all share 2, so a val cannot be mapped
     * back to a single BadgeType. NO_STATE uses 99 and is set apart from the rest.
     */
    public enum BadgeType {
        HIGHLIGHT(0),
        PLAYABLE(1),
        NO_NETWORK(2),
        UPLOADED(2),
        NOT_UPLOADED(2),
        UPLOADING(2),
        NEW_CONTENT(2),
        NO_STATE(99),
        SELECTED(3);

        public int val;

        BadgeType(int val) {
            this.val = val;
        }
    }

    /**
     * Values accepted by setStatusBadgeStatus, which also takes a separate flag for colored
     * display.
     */
    public enum Status {
        LOCAL,
        PLAYABLE,
        ERROR
    }

    // ========== COVER METHODS ==========

    public void setCoverDrawable(Drawable dr);

    // ========== DOWNLOAD ==========

    public void onDownloadRequested(ObjectID id);

    /**
     * Set the progress bar to indicate the progress of a download
     * 
     * @param id
     *            the id of the video for which download progress should be set
     * @param indeterminate
     *            the progress bar type. The progress bar is either indeterminate or determinate
     * @param progress
     *            the current download progress. Used for determinate progress bar
     * @param max
     *            The total size of the file. Used to calculate the progress
     */
    public void setProgress(ObjectID id, boolean indeterminate, int progress, int max);

    // ========== BADGES ==========

    public void setOverlayBadgeVisible(boolean visible);

    public void setNewBadgeVisible(boolean visible);

    public void setStatusBadgeStatus(Status statusBadgeStatus, boolean statusBadgeColored);

    public void setSelectedBadgeVisible(boolean visible);

    public void setTag(Set<BadgeType> tag);

    public Set<BadgeType> getTag();
}
