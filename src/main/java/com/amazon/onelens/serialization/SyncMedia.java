/*
 * Holds the metadata of one uploaded image or video and converts it to and from a set of SyncKey
 * triples keyed by the asset's UUID. fromObject packs the fields into per-field values, with some
 * fields sharing one value: timestamp with asset hash, width with height, and creation with upload
 * date. It emits the optional fields only when the protocol version lists them. toObject reverses
 * this, reading each field independently and falling back to zero when a value is absent, so keys
 * written under an older protocol still decode. equals and hashCode cover all eleven fields, and
 * every instance returns the single static dao.
 */
package com.amazon.onelens.serialization;

import com.amazon.adrive.setrec.SyncKey;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.UUID;

/**
 * A {@link SyncObject} representing an image or video asset that has been uploaded to ADrive
 *
 */
public class SyncMedia implements SyncObject<SyncMedia> {
    /**
     * One static instance; the SyncPhoto and SyncVideo getDao overrides return this same object.
     */
    public static final SyncObjectDao<SyncMedia> dao = new SyncObjectMediaDao();

    public String id;
    public long timestamp;
    public String name;
    public int width;
    public int height;
    public String folderId;
    public int assetHash;
    public String mediaType;
    public long creationDate;
    public long uploadedDate;
    public String mimeType;

    public SyncMedia() {
        // Strings and UUID text start null and numbers start at zero, matching what toObject
        // produces for absent values.
        this(null, 0, null, 0, 0, null, 0, null, 0, 0, null);
    }

    /**
     * Field-by-field copy; SyncVideo.fromObject relies on it to encode just the media fields of a
     * video.
     */
    public SyncMedia(final SyncMedia original) {
        this(original.id, original.timestamp, original.name, original.width, original.height, original.folderId,
                original.assetHash, original.mediaType, original.creationDate, original.uploadedDate, original.mimeType);
    }

    public SyncMedia(final String uuid, final long timestamp, final String name, final int width, final int height,
             final String folderUUID, final int assetHash, final String mediaType, final long creationDate,
             final long uploadDate, final String mimeType) {
        this.id = uuid;
        this.timestamp = timestamp;
        this.name = name;
        this.width = width;
        this.height = height;
        this.folderId = folderUUID;
        this.assetHash = assetHash;
        this.mediaType = mediaType;
        this.creationDate = creationDate;
        this.uploadedDate = uploadDate;
        this.mimeType = mimeType;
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
    public void toObject(final ProtocolVersion protocolVersion, final Iterable<SyncKey> syncKeys,
                         final UUID interestID) {
        final TripleEncoding encoding = protocolVersion.TRIPLE_ENCODING;

        // The id is not read from any key; it is the interest UUID under which every triple is
        // stored.
        this.id = interestID.toString();

        this.name = SyncObjectEncoding.fieldToString(encoding, syncKeys, interestID, SyncField.MEDIA_NAME);

        {
            // The value holds two big-endian ints in the order fromObject writes them, so a
            // 1920x1080 image decodes from eight bytes as width 1920, then height 1080.
            final byte[] value = SyncObjectEncoding.toValue(encoding, interestID, SyncField.MEDIA_DIMENSIONS, syncKeys);
            if (value != null) {
                final ByteBuffer buffer = ByteBuffer.wrap(value);
                this.width = buffer.getInt();
                this.height = buffer.getInt();
            } else {
                this.width = 0;
                this.height = 0;
            }
        }

        {
            final byte[] value = SyncObjectEncoding.toValue(encoding, interestID, SyncField.MEDIA_TIMESTAMP, syncKeys);
            if (value != null) {
                final ByteBuffer buffer = ByteBuffer.wrap(value);
                this.timestamp = buffer.getLong();
                // The hash is optional because fromObject appends it only when the protocol
                // supports ASSET_HASH. A 12-byte value yields the timestamp from bytes 0 to 7 and
                // the hash from bytes 8 to 11, while an 8-byte value leaves nothing remaining and
                // the hash becomes 0.
                this.assetHash = buffer.remaining() > 0 ? buffer.getInt() : 0;
            } else {
                this.timestamp = 0;
                this.assetHash = 0;
            }
        }

        this.folderId = SyncObjectEncoding.fieldToUUID(encoding, syncKeys, interestID, SyncField.MEDIA_FOLDER_ID);

        this.mediaType = SyncObjectEncoding.fieldToString(encoding, syncKeys, interestID, SyncField.MEDIA_TYPE);

        {
            // Both dates live in one 16-byte value, creation first, so they are either both
            // decoded or both zero.
            final byte[] value = SyncObjectEncoding.toValue(encoding, interestID, SyncField.MEDIA_CREATION_UPLOAD_DATE, syncKeys);
            if (value != null) {
               final ByteBuffer buffer = ByteBuffer.wrap(value);
               this.creationDate = buffer.getLong();
               this.uploadedDate = buffer.getLong();
            } else {
                this.creationDate = 0;
                this.uploadedDate = 0;
            }
        }

        this.mimeType = SyncObjectEncoding.fieldToString(encoding, syncKeys, interestID, SyncField.MEDIA_MIME_TYPE);
    }

    @Override
    public Collection<SyncKey> fromObject(final ProtocolVersion protocolVersion) {
        final ArrayList<SyncKey> keys = new ArrayList<>();
        final TripleEncoding encoding = protocolVersion.TRIPLE_ENCODING;
        // These flags only gate what is written; toObject reads every field regardless and
        // defaults the ones that are missing.
        final boolean supportsRawAssetHash = protocolVersion.fieldTypes.contains(ProtocolVersion.FieldTypes.ASSET_HASH);
        final boolean addMediaField = protocolVersion.fieldTypes.contains(ProtocolVersion.FieldTypes.VIDEO);
        final boolean addCreationDateField = protocolVersion.fieldTypes.contains(ProtocolVersion.FieldTypes.PHOTO_CREATION_DATE);
        final boolean addUploadedDateField = protocolVersion.fieldTypes.contains(ProtocolVersion.FieldTypes.PHOTO_UPLOAD_DATE);
        final boolean addMimeTypeField = protocolVersion.fieldTypes.contains(ProtocolVersion.FieldTypes.PHOTO_MIME_TYPE);

        // Without an id there is no UUID to key the triples under, so an empty list is returned. A
        // non-UUID id makes UUID.fromString throw IllegalArgumentException.
        if (this.id != null) {
            final UUID interestID = UUID.fromString(this.id);

            // One 32-byte buffer is reused for every packed field; the largest use is 16 bytes.
            // flip limits each value to the bytes just written, and clear resets the position
            // before the next field is packed.
            final ByteBuffer buffer = ByteBuffer.allocate(32);
            buffer.putLong(this.timestamp);
            if (supportsRawAssetHash) {
                buffer.putInt(this.assetHash);
            }
            ((Buffer) buffer).flip();
            SyncObjectEncoding.fromTriple(encoding, keys, interestID, SyncField.MEDIA_TIMESTAMP, buffer);

            ((Buffer) buffer).clear();
            buffer.putInt(this.width);
            buffer.putInt(this.height);
            ((Buffer) buffer).flip();
            SyncObjectEncoding.fromTriple(encoding, keys, interestID, SyncField.MEDIA_DIMENSIONS, buffer);

            SyncObjectEncoding.fromStringField(encoding, keys, interestID, SyncField.MEDIA_NAME, this.name);

            SyncObjectEncoding.fromUUIDField(encoding, keys, interestID, SyncField.MEDIA_FOLDER_ID, this.folderId);

            if(addMediaField) {
                SyncObjectEncoding.fromStringField(encoding, keys, interestID, SyncField.MEDIA_TYPE, this.mediaType);
            }

            // Both flags are required because the two dates share a single value; if either is
            // unsupported, neither date is written.
            if(addCreationDateField && addUploadedDateField) {
                ((Buffer) buffer).clear();
                buffer.putLong(this.creationDate);
                buffer.putLong(this.uploadedDate);
                ((Buffer) buffer).flip();
                SyncObjectEncoding.fromTriple(encoding, keys, interestID, SyncField.MEDIA_CREATION_UPLOAD_DATE, buffer);
            }

            if(addMimeTypeField) {
                SyncObjectEncoding.fromStringField(encoding, keys, interestID, SyncField.MEDIA_MIME_TYPE, this.mimeType);
            }
        }

        return keys;
    }

    @Override
    public SyncMedia clone() {
        try {
            // Every field is a primitive or an immutable String, so the field-for-field copy made
            // by super.clone shares no mutable state.
            return (SyncMedia)super.clone();
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException("Can't happen (I don't think)");
        }
    }

    @Override
    public boolean equals(final Object other) {
        boolean result = false;
        // Comparing exact classes means a SyncMedia never equals a SyncPhoto or SyncVideo with
        // identical fields, which keeps equals symmetric across the subclasses.
        if ((other != null) && (getClass() == other.getClass())) {
            final SyncMedia that = (SyncMedia)other;
            result = ((this.id == null) ? (that.id == null) : this.id.equals(that.id))
                    && (this.timestamp == that.timestamp)
                    && ((this.name == null) ? (that.name == null) : this.name.equals(that.name))
                    && (this.width == that.width)
                    && (this.height == that.height)
                    && ((this.folderId == null) ? (that.folderId == null) : this.folderId.equals(that.folderId))
                    && (this.assetHash == that.assetHash)
                    && ((this.mediaType == null) ? (that.mediaType == null) : this.mediaType.equals(that.mediaType))
                    && (this.creationDate == that.creationDate)
                    && (this.uploadedDate == that.uploadedDate)
                    && ((this.mimeType == null) ? (that.mimeType == null) : this.mimeType.equals(that.mimeType));
        }
        return result;
    }

    @Override
    public int hashCode() {
        // The fields are combined by XOR, and longs are truncated to their low 32 bits. Width and
        // height enter as a sum, so 100x200 and 200x100 hash alike, which is allowed because
        // equality still tells them apart.
        int result = 0;
        result ^= ((this.id == null) ? 0 : this.id.hashCode());
        result ^= (int)this.timestamp;
        result ^= ((this.name == null) ? 0 : this.name.hashCode());
        result ^= (this.width + this.height);
        result ^= ((this.folderId == null) ? 0 : this.folderId.hashCode());
        result ^= this.assetHash;
        result ^= ((this.mediaType == null) ? 0 : this.mediaType.hashCode());
        result ^= (int)this.creationDate;
        result ^= (int)this.uploadedDate;
        result ^= (this.mimeType == null) ? 0 : this.mimeType.hashCode();
        return result;
    }

}
