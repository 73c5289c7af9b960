/*
 * Holds one album suggestion as an immutable value. Its identity is the CMS id alone, so title and
 * image address never affect equality or hashing, and a set of these keeps only the first entry
 * for each album.
 */
package com.amazon.gallery.framework.kindle.cms;

import android.net.Uri;

/**
 * An album the launcher shows as "more like this" beside the carousel item: its id, its title
 * and the address of its small image.
 */
public final class MLTItem {

    public final CMSObjectID id;
    public final String title;
    public final Uri uri;

    public MLTItem(CMSObjectID id, String title, Uri uri) {
        this.id = id;
        this.title = title;
        this.uri = uri;
    }

    /**
     * One entry per album.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof MLTItem && id.equals(((MLTItem) o).id);
    }

    @Override
    public int hashCode() {
        // Uses the id only, which keeps it in step with equals.
        return id.hashCode();
    }

    @Override
    public String toString() {
        return id + " | " + title + " | " + uri;
    }
}
