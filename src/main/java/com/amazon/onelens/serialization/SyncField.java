package com.amazon.onelens.serialization;

/**
 * Each field's bit is its ordinal, so new fields must be appended. A field lands in a mask only if
 * its name starts with MEDIA_, FOLDER_ or VIDEO_. At most 64 fields fit in a long.
 */
public enum SyncField {
    MEDIA_TIMESTAMP,
    MEDIA_NAME,
    MEDIA_DIMENSIONS,
    MEDIA_FOLDER_ID,
    FOLDER_TIMESTAMP,
    FOLDER_NAME,
    FOLDER_COVER_MEDIA_IDS,
    MEDIA_TYPE,
    VIDEO_DURATION_IN_MS,
    FOLDER_CREATION_DATE,
    MEDIA_CREATION_UPLOAD_DATE,
    MEDIA_MIME_TYPE;

    public static final long MEDIA_FIELD_MASK;
    public static final long FOLDER_FIELD_MASK;
    public static final long VIDEO_FIELD_MASK;

    /**
     * Tests whether the bit at the given index is set in the mask.
     *
     * @param bitmask to test against
     * @param bitIdx  starting from 0
     * @return true if the bit is set
     */
    public static boolean testFieldMask(long bitmask, int bitIdx) {
        // Java takes the shift amount mod 64, so a bitIdx of 64 tests bit 0.
        return ((1L << bitIdx) & bitmask) != 0;
    }

    static {
        // Find the masks for each of the various fields by their name prefix
        long mediaMask = 0;
        long folderMask = 0;
        long videoMask = 0;
        SyncField[] fieldEnums = SyncField.values();
        // With the current order, MEDIA_FIELD_MASK = 0xC8F (bits 0-3, 7, 10, 11),
        // FOLDER_FIELD_MASK = 0x270 (bits 4-6, 9) and VIDEO_FIELD_MASK = 0x100 (bit 8).
        for (int i = 0; i < fieldEnums.length; i++) {
            String fieldName = fieldEnums[i].name();
            long idx = (1L << i);
            if (fieldName.startsWith("MEDIA_")) {
                mediaMask |= idx;
            } else if (fieldName.startsWith("FOLDER_")) {
                folderMask |= idx;
            } else if (fieldName.startsWith("VIDEO_")) {
                videoMask |= idx;
            }
        }
        MEDIA_FIELD_MASK = mediaMask;
        FOLDER_FIELD_MASK = folderMask;
        VIDEO_FIELD_MASK = videoMask;
    }
}
