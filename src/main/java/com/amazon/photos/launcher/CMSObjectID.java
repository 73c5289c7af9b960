/*
 * Value type naming a published album by its data source and album id, with a text form that
 * toString writes and parse reads back. Equality and hashing both use the source and the album id,
 * so equal ids give equal hashes and work as map keys.
 */
package com.amazon.photos.launcher;

import com.amazon.photos.display.DataSource;
import com.amazon.photos.model.ObjectID;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

/**
 * The id under which an album is published to the launcher's content service: its data source
 * and its id, written as "SOURCE/id". Published albums are the root album's children, so the
 * root is their parent.
 */
public final class CMSObjectID {

    private static final char SEPARATOR = '/';

    @NonNull
    private final DataSource dataSource;
    @NonNull
    private final ObjectID albumId;

    private CMSObjectID(@NonNull final DataSource dataSource, @NonNull final ObjectID albumId) {
        this.dataSource = dataSource;
        this.albumId = albumId;
    }

    @NonNull
    public static CMSObjectID getCMSItemID(@NonNull final DataSource dataSource, @NonNull final ObjectID albumId) {
        return new CMSObjectID(dataSource, albumId);
    }

    /**
     * Reads an id as {@link #toString()} writes it.
     *
     * @throws IllegalArgumentException if the text is not such an id
     */
    @NonNull
    public static CMSObjectID parse(@NonNull final String itemId) {
        // Only the first separator splits the text, so the album part may hold more: "A/b/c" gives
        // source text "A" and album text "b/c".
        final int separator = itemId.indexOf(SEPARATOR);
        if (separator < 0) {
            throw new IllegalArgumentException("Not a CMS item id: " + itemId);
        }
        // toString writes the source with name(), so parse reads that prefix back through valueOf.
        return new CMSObjectID(DataSource.valueOf(itemId.substring(0, separator)),
                ObjectID.parseString(itemId.substring(separator + 1)));
    }

    @NonNull
    public DataSource getDataSource() {
        return dataSource;
    }

    /**
     * @return the text form of the album's id.
     */
    @NonNull
    public String getAlbumId() {
        return albumId.toString();
    }

    /**
     * @return the text form of the album's parent id, the root album.
     */
    @NonNull
    public String getParentAlbumID() {
        // Every id returns the same parent, the root album, whatever its own album is.
        return ObjectID.getRoot().toString();
    }

    @Override
    public boolean equals(@CheckForNull final Object obj) {
        if (!(obj instanceof CMSObjectID)) {
            return false;
        }
        final CMSObjectID other = (CMSObjectID) obj;
        return dataSource == other.dataSource && albumId.equals(other.albumId);
    }

    @Override
    public int hashCode() {
        // Combines the same two fields that equals compares, keeping hashes equal for equal ids.
        return dataSource.hashCode() * 31 + albumId.hashCode();
    }

    @NonNull
    @Override
    public String toString() {
        return dataSource.name() + SEPARATOR + albumId;
    }
}
