/*
 * Names the four album kinds and maps a wire byte back to its constant, rejecting any byte that is
 * not a known ordinal.
 */
package com.amazon.onelens.serialization;

/**
 * The kind of a {@link SyncFolder}. Its ordinal goes on the wire as one byte, so constants are
 * only ever appended.
 */
public enum AlbumType {
    FOLDER,
    ALL,
    SOURCE,
    ALBUM;

    /**
     * Cached because values() returns a new array on each call.
     */
    private static final AlbumType[] TYPES = values();

    /**
     * @throws DataIntegrityException if no type has that ordinal
     */
    public static AlbumType fromOrdinal(final byte ordinal) {
        // A byte is signed, so a wire value above 127 arrives negative and is rejected here too.
        if (ordinal < 0 || ordinal >= TYPES.length) {
            throw new DataIntegrityException("Unknown album type " + ordinal);
        }
        return TYPES[ordinal];
    }
}
