/*
 * Lists the fixed views that are published alongside albums. Each constant holds its container id,
 * the CMSObjectID derived from that id with no parent part, the media property that filters its
 * items or null, and its title string. fromCMSObjectID maps a published id back to its constant.
 */
package com.amazon.gallery.framework.kindle.cms;

import com.amazon.gallery.framework.model.ObjectID;
import com.amazon.gallery.framework.model.media.CommonMediaProperty;
import com.amazon.gallery.framework.model.media.MediaProperty;
import com.amazon.photos.R;

/**
 * The app's views that are published like albums: all photos, the camera roll, the videos and
 * the favorites, each under its fixed id from {@link CMSContainerID}. A container with a property
 * shows the items that have it; all photos and videos have none.
 */
public enum CMSContainer {
    ALL_PHOTOS(CMSContainerID.ALL_PHOTOS_OBJECT_ID, null, R.string.adrive_gallery_common_breadcrumb_all_photos),
    CAMERA_ROLL(CMSContainerID.CAMERA_ROLL_OBJECT_ID, CommonMediaProperty.CAMERA, R.string.adrive_gallery_common_dir_camera),
    VIDEOS(CMSContainerID.VIDEOS_OBJECT_ID, null, R.string.adrive_gallery_common_breadcrumb_videos),
    FAVOURITE(CMSContainerID.FAVOURITE_OBJECT_ID, CommonMediaProperty.FAVORITE, R.string.adrive_gallery_common_breadcrumb_favorites);

    public final ObjectID containerId;
    public final CMSObjectID cmsObjectID;
    public final MediaProperty property;
    public final int titleId;

    CMSContainer(ObjectID containerId, MediaProperty property, int titleId) {
        this.containerId = containerId;
        // The published id is derived once per constant, so lookups compare against a stored
        // value.
        this.cmsObjectID = CMSObjectID.getCMSItemID(containerId);
        this.property = property;
        this.titleId = titleId;
    }

    public CMSObjectID getCMSObjectId() {
        return cmsObjectID;
    }

    /**
     * The container published under the id, or null for an album.
     */
    public static CMSContainer fromCMSObjectID(CMSObjectID cmsObjectID) {
        for (CMSContainer container : values()) {
            if (container.cmsObjectID.equals(cmsObjectID)) {
                return container;
            }
        }
        return null;
    }
}
