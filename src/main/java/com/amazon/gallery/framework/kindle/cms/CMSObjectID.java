/*
 * An album or container id as published to the launcher. toString joins the album part and an
 * optional parent part with "/", and parse splits at the first "/", so the two round-trip. For
 * example, "a/b/c" parses to album "a" and parent "b/c". equals compares both parts, and a null
 * parent equals only another null parent.
 */
package com.amazon.gallery.framework.kindle.cms;

import com.amazon.gallery.framework.model.ObjectID;

/**
 * The id under which an album or a container is published to the launcher's content service: the
 * album's id, optionally followed by "/" and a parent album's id. Ids published by the older
 * version of the app read as "LOCAL/album" or "CLOUD/album", so their album is the parent part.
 */
public final class CMSObjectID {

    private static final char SEPARATOR = '/';

    public final String albumId;
    public final String parentAlbumId;

    private CMSObjectID(String albumId, String parentAlbumId) {
        this.albumId = albumId;
        this.parentAlbumId = parentAlbumId;
    }

    public static CMSObjectID getCMSItemID(ObjectID albumId) {
        return new CMSObjectID(albumId.toString(), null);
    }

    /**
     * Reads an id as {@link #toString()} writes it.
     */
    public static CMSObjectID parse(String itemId) {
        final int separator = itemId.indexOf(SEPARATOR);
        if (separator < 0) {
            return new CMSObjectID(itemId, null);
        }
        return new CMSObjectID(itemId.substring(0, separator), itemId.substring(separator + 1));
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof CMSObjectID)) {
            return false;
        }
        final CMSObjectID other = (CMSObjectID) o;
        return albumId.equals(other.albumId)
                && (parentAlbumId == null ? other.parentAlbumId == null : parentAlbumId.equals(other.parentAlbumId));
    }

    @Override
    public int hashCode() {
        // Hashing the joined string keeps equal ids at equal hashes, since equal parts always join
        // to the same string.
        return toString().hashCode();
    }

    @Override
    public String toString() {
        return parentAlbumId == null ? albumId : albumId + SEPARATOR + parentAlbumId;
    }
}
