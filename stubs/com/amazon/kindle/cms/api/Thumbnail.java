// Stand-in for the launcher's content service API (com.amazon.kindle.cms.api): the files of an item's
// large and small images.
package com.amazon.kindle.cms.api;

public class Thumbnail {

    private final String fullImagePath;
    private final String thumbnailPath;
    private final String mimeType;

    public Thumbnail(String fullImagePath, String thumbnailPath, String mimeType) {
        this.fullImagePath = fullImagePath;
        this.thumbnailPath = thumbnailPath;
        this.mimeType = mimeType;
    }

    public String getFullImagePath() {
        return fullImagePath;
    }

    public String getThumbnailPath() {
        return thumbnailPath;
    }
}
