// Stand-in for the launcher's content service API (com.amazon.kindle.cms.api): a photo album that the
// app publishes to the launcher's library of photo albums.
package com.amazon.kindle.cms.api;

import android.net.Uri;

import java.util.Date;

public class PhotoAlbumItem {

    private static final Uri LIBRARY_URI = Uri.parse("content://com.amazon.kindle.cms/library/photoalbums");

    private final String id;
    private final SortableName name;
    private final Thumbnail thumbnail;
    private final String user;
    private final Date lastModified;

    public PhotoAlbumItem(String id, SortableName name, Thumbnail thumbnail, String user, Date lastModified) {
        this.id = id;
        this.name = name;
        this.thumbnail = thumbnail;
        this.user = user;
        this.lastModified = lastModified;
    }

    /** The library that photo albums are published to. */
    public static Uri getLibraryUri() {
        return LIBRARY_URI;
    }

    public String getId() {
        return id;
    }

    public Thumbnail getThumbnail() {
        return thumbnail;
    }
}
