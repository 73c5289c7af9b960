/*
 * Mutable holder for one CMS task's parameters: ids, size and rects, text, compression settings,
 * output path parts, the client and a retry counter. Instances can be cloned field by field with
 * setProperties.
 */
package com.amazon.gallery.framework.kindle.cms;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.amazon.gallery.framework.model.ObjectID;

final class CMSAsyncTaskData {
    public CMSObjectID albumId;
    public Bitmap.CompressFormat compressFormat;
    public int compressQuality;
    public Rect imageDestinationRect;
    public Rect textBgRect;
    public Rect textRect;
    public String text;
    public int textSize;
    public int height;
    public int pictureFrameResId;
    public ObjectID photoId;
    public ObjectID parentId;
    public String folderPath;
    public String filePostfix;
    public int width;
    public CMSClient cmsClient;
    /**
     * Starts at 1 from the constructor; setProperties copies the source's current value instead of
     * resetting it.
     */
    public int retriesLeft;
    public boolean hideVideoIcon;

    CMSAsyncTaskData() {
        this.retriesLeft = 1;
    }

    /**
     * Copies all 18 fields from other; object fields share references, so changing a Rect on one
     * instance changes the other. other must be non-null.
     */
    public final void setProperties(CMSAsyncTaskData other) {
        this.pictureFrameResId = other.pictureFrameResId;
        this.parentId = other.parentId;
        this.albumId = other.albumId;
        this.photoId = other.photoId;
        this.width = other.width;
        this.height = other.height;
        this.imageDestinationRect = other.imageDestinationRect;
        this.textBgRect = other.textBgRect;
        this.textRect = other.textRect;
        this.text = other.text;
        this.textSize = other.textSize;
        this.folderPath = other.folderPath;
        this.filePostfix = other.filePostfix;
        this.compressFormat = other.compressFormat;
        this.compressQuality = other.compressQuality;
        this.cmsClient = other.cmsClient;
        this.retriesLeft = other.retriesLeft;
        this.hideVideoIcon = other.hideVideoIcon;
    }
}
