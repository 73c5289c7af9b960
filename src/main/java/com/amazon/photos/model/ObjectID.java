/*
 * Immutable pair of two longs with value equality, ordering and UUID text conversion; a single
 * shared instance stands for the root.
 */
package com.amazon.photos.model;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import java.util.UUID;

/**
 * The 128-bit identifier of an album or a photo, stored as its most and least significant
 * halves. Cloud ids are UUIDs and use that text form; device items put their own 64-bit id in the
 * least significant half. All zeros is the root album.
 */
public final class ObjectID implements Comparable<ObjectID> {

    private static final ObjectID ROOT = new ObjectID(0L, 0L);

    private final long mostSignificantBits;
    private final long leastSignificantBits;

    public ObjectID(final long mostSignificantBits, final long leastSignificantBits) {
        this.mostSignificantBits = mostSignificantBits;
        this.leastSignificantBits = leastSignificantBits;
    }

    /**
     * @return the id of the root album, which holds every other album.
     */
    @NonNull
    public static ObjectID getRoot() {
        return ROOT;
    }

    /**
     * Parses the text form of an id, as {@link #toString()} writes it.
     *
     * @throws IllegalArgumentException if the text is not an id.
     */
    @NonNull
    public static ObjectID parseString(final String id) {
        // Checked here so that null fails with the same IllegalArgumentException as malformed
        // text.
        if (id == null) {
            throw new IllegalArgumentException("null id");
        }
        final UUID uuid = UUID.fromString(id);
        return new ObjectID(uuid.getMostSignificantBits(), uuid.getLeastSignificantBits());
    }

    /**
     * Like {@link #parseString(String)}, with a null id standing for the root album.
     */
    @NonNull
    public static ObjectID parseStringNullAsRoot(@CheckForNull final String id) {
        return id == null ? ROOT : parseString(id);
    }

    public boolean isRoot() {
        // Compares by value, so any id with the root's halves counts as root, not only the shared
        // instance.
        return equals(ROOT);
    }

    public long getMostSignificantBits() {
        return mostSignificantBits;
    }

    public long getLeastSignificantBits() {
        return leastSignificantBits;
    }

    @Override
    public int compareTo(@NonNull final ObjectID other) {
        // Signed comparison of the high half first, then the low half: a high half of -1 sorts
        // before 0, even though its text starts with ffffffff.
        final int cmp = Long.compare(mostSignificantBits, other.mostSignificantBits);
        return cmp != 0 ? cmp : Long.compare(leastSignificantBits, other.leastSignificantBits);
    }

    @Override
    public boolean equals(@CheckForNull final Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ObjectID)) {
            return false;
        }
        final ObjectID other = (ObjectID) obj;
        return mostSignificantBits == other.mostSignificantBits && leastSignificantBits == other.leastSignificantBits;
    }

    @Override
    public int hashCode() {
        final long bits = mostSignificantBits ^ leastSignificantBits;
        // Folds the xor of the two halves into 32 bits; this is consistent with equals, and any id
        // whose halves are equal hashes to 0.
        return (int) (bits >> 32) ^ (int) bits;
    }

    @NonNull
    @Override
    public String toString() {
        // Writes the usual 8-4-4-4-12 hex form, which parseString reads back to an equal id.
        return new UUID(mostSignificantBits, leastSignificantBits).toString();
    }
}
