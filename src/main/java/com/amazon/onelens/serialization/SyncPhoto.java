/*
 * Behaves exactly like SyncMedia for encoding and decoding, and only narrows equality and hashing
 * to the first eight fields. Because its decoding is inherited unchanged, SyncVideo uses it as a
 * scratch object to decode the shared media fields.
 */
package com.amazon.onelens.serialization;

/**
 * Same as {@link SyncMedia}, but equality ignores the creation date, upload date and MIME type.
 */
public final class SyncPhoto extends SyncMedia {
    /**
     * Pairs the media field mask with the dao shared by all media types.
     */
    public static final SyncObjectType<SyncPhoto> TYPE = new SyncObjectType<>(SyncField.MEDIA_FIELD_MASK, dao);

    public SyncPhoto() {
        super(null, 0, null, 0, 0, null, 0, null, 0, 0, null);
    }

    @Override
    public SyncObjectDao<SyncMedia> getDao() {
        return dao;
    }

    @Override
    public long getFieldMask() {
        return SyncField.MEDIA_FIELD_MASK;
    }

    @Override
    public boolean equals(Object other) {
        boolean result = false;
        if ((other != null) && (getClass() == other.getClass())) {
            SyncPhoto that = (SyncPhoto)other;
            // The same comparisons as SyncMedia.equals, stopping after mediaType, so two photos
            // that differ only in dates or MIME type are equal.
            result = ((this.id == null) ? (that.id == null) : this.id.equals(that.id))
                    && (this.timestamp == that.timestamp)
                    && ((this.name == null) ? (that.name == null) : this.name.equals(that.name))
                    && (this.width == that.width)
                    && (this.height == that.height)
                    && ((this.folderId == null) ? (that.folderId == null) : this.folderId.equals(that.folderId))
                    && (this.assetHash == that.assetHash)
                    && ((this.mediaType == null) ? (that.mediaType == null) : this.mediaType.equals(that.mediaType));
        }
        return result;
    }

    @Override
    public int hashCode() {
        // Hashes only the fields that equals compares, so photos that are equal always produce
        // equal hashes.
        int result = 0;
        result ^= ((this.id == null) ? 0 : this.id.hashCode());
        result ^= (int)this.timestamp;
        result ^= ((this.name == null) ? 0 : this.name.hashCode());
        result ^= (this.width + this.height);
        result ^= ((this.folderId == null) ? 0 : this.folderId.hashCode());
        result ^= this.assetHash;
        result ^= (this.mediaType == null) ? 0 : this.mediaType.hashCode();
        return result;
    }
}
