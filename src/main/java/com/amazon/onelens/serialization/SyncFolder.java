/*
 * Converts a folder to and from set-reconciliation keys under a given protocol version. fromObject
 * encodes the id, timestamp, optional album type, name, cover media ids and optional creation date
 * as SyncKeys through SyncObjectEncoding. toObject reads the same fields back from a key
 * collection for one UUID. The version's field types decide which optional values are written and
 * read, so both sides must use the same version.
 */
package com.amazon.onelens.serialization;

import com.amazon.adrive.setrec.SyncKey;

import java.nio.Buffer;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

public final class SyncFolder implements SyncObject<SyncFolder> {

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Copies through the private copy constructor, so the clone gets its own cover id list.
        return new SyncFolder(this);
    }

    public static final SyncObjectDao<SyncFolder> dao = new SyncObjectFolderDao();
    public static final SyncObjectType<SyncFolder> TYPE = new SyncObjectType<>(SyncField.FOLDER_FIELD_MASK, dao);

    public String id;
    public long timestamp;
    public String name;
    public List<String> coverPhotoIds;
    public AlbumType type;
    public long creationDate;

    public SyncFolder() {
    }

    /**
     * Strings and the enum type are shared, and only the list is copied, so editing one folder's
     * cover list leaves the other's untouched.
     */
    private SyncFolder(SyncFolder copyOf) {
        this.id = copyOf.id;
        this.timestamp = copyOf.timestamp;
        this.name = copyOf.name;
        // Create a new ArrayList but don't clone the UUIDs.
        if (copyOf.coverPhotoIds != null) {
            this.coverPhotoIds = new ArrayList<String>(copyOf.coverPhotoIds);
        } else {
            this.coverPhotoIds = null;
        }

        this.type = copyOf.type;
        this.creationDate = copyOf.creationDate;
    }

    @Override
    public SyncObjectDao<SyncFolder> getDao() {
        return dao;
    }

    @Override
    public long getFieldMask() {
        return SyncField.FOLDER_FIELD_MASK;
    }

    @Override
    public void toObject(final ProtocolVersion version, final Iterable<SyncKey> keys, final UUID id) {
        final TripleEncoding tripleEncoding = version.TRIPLE_ENCODING;
        final boolean albumTypeEnabled = version.fieldTypes.contains(ProtocolVersion.FieldTypes.ALBUM_TYPE);

        // The id must be non-null; it is stored in string form, which fromObject parses back with
        // UUID.fromString.
        this.id = id.toString();

        final byte[] timestampBytes = SyncObjectEncoding.toValue(tripleEncoding, id, SyncField.FOLDER_TIMESTAMP, keys);
        if (timestampBytes != null) {
            final ByteBuffer b = ByteBuffer.wrap(timestampBytes);
            this.timestamp = b.getLong();

            // The timestamp value is 8 bytes, plus one album-type ordinal byte when the version
            // has ALBUM_TYPE. Nine bytes yield both fields, while 8 bytes leave type at its
            // previous value.
            if (albumTypeEnabled && b.remaining() > 0) {
                this.type = AlbumType.fromOrdinal(b.get());
            }
        } else {
            // Without a timestamp key, both timestamp and type are reset.
            this.timestamp = 0;
            this.type = null;
        }

        final byte[] creationDateBytes = SyncObjectEncoding
                .toValue(tripleEncoding, id, SyncField.FOLDER_CREATION_DATE, keys);
        if (creationDateBytes != null) {
            final ByteBuffer b = ByteBuffer.wrap(creationDateBytes);
            try {
                // A value shorter than 8 bytes makes getLong throw BufferUnderflowException, which
                // reaches the caller.
                this.creationDate = b.getLong();
            } catch (BufferUnderflowException ex) {
                throw new BufferUnderflowException();
            }
        } else {
            this.creationDate = 0;
        }

        this.name = SyncObjectEncoding.fieldToString(tripleEncoding, keys, id, SyncField.FOLDER_NAME);

        // And then deal with UUID list
        this.coverPhotoIds = SyncObjectEncoding
                .fieldToUUIDList(tripleEncoding, keys, id, SyncField.FOLDER_COVER_MEDIA_IDS);
    }

    /**
     * Builds the key list in a fixed order: timestamp, name, cover ids, then creation date when
     * enabled.
     */
    @Override
    public Collection<SyncKey> fromObject(final ProtocolVersion version) {
        final List<SyncKey> keys = new ArrayList<>();

        final boolean albumTypeEnabled = version.fieldTypes.contains(ProtocolVersion.FieldTypes.ALBUM_TYPE);
        final boolean folderCreationDateEnabled = version.fieldTypes
                .contains(ProtocolVersion.FieldTypes.ALBUM_CREATE_DATE);

        final TripleEncoding tripleEncoding = version.TRIPLE_ENCODING;
        // Throws IllegalArgumentException if id is not a UUID string, and NullPointerException if
        // it is null.
        UUID id = UUID.fromString(this.id);

        // The 16 bytes leave room for the 8-byte timestamp and one type byte; flip then limits the
        // value to the 8 or 9 bytes written.
        final ByteBuffer timestampValue = ByteBuffer.allocate(16);
        timestampValue.putLong(this.timestamp);

        // The type byte is written under the same condition toObject uses to read it, so a null
        // type produces only the 8-byte timestamp.
        if (albumTypeEnabled && this.type != null) {
            timestampValue.put((byte) this.type.ordinal());
        }

        ((Buffer) timestampValue).flip();
        SyncObjectEncoding
                .fromTriple(tripleEncoding, keys, id, SyncField.FOLDER_TIMESTAMP, timestampValue);

        // Encode the name.
        SyncObjectEncoding
                .fromStringField(tripleEncoding, keys, id, SyncField.FOLDER_NAME, this.name);

        // Encode the list of cover photo ids.
        SyncObjectEncoding
                .fromUUIDListField(tripleEncoding, keys, id, SyncField.FOLDER_COVER_MEDIA_IDS,
                        this.coverPhotoIds);

        ByteBuffer createDateSlice = ByteBuffer.allocate(16);
        createDateSlice.putLong(creationDate);

        ((Buffer) createDateSlice).flip();
        // Only versions with ALBUM_CREATE_DATE, V7 among those defined, emit this triple; older
        // versions drop the creation date.
        if (folderCreationDateEnabled) {
            SyncObjectEncoding
                    .fromTriple(tripleEncoding, keys, id, SyncField.FOLDER_CREATION_DATE, createDateSlice);
        }

        return keys;
    }

    //////////////////////////////////////////////////////////////////////////////////////////
    // Object stuff                                                                         //
    //////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public int hashCode() {
        int hashCode = 0;

        hashCode ^= id != null ? id.hashCode() : 0;
        // The casts keep only the low 32 bits of each long, so timestamps that differ only in
        // their high bits hash alike.
        hashCode ^= (int) timestamp;
        hashCode ^= name != null ? name.hashCode() : 0;

        // Include coverPhotoId in the hash code
        if (coverPhotoIds != null && !coverPhotoIds.isEmpty()) {
            hashCode ^= coverPhotoIds.hashCode();
        }

        // Compute hash code based on type.
        hashCode ^= type != null ? type.ordinal() : 0;

        hashCode ^= (int) creationDate;

        return hashCode;
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == null || this.getClass() != obj.getClass()) {
            return false;
        }
        final SyncFolder other = (SyncFolder) obj;

        // A folder with a null cover list equals one with an empty list, while every other field
        // must match exactly.
        return (id == null ? other.id == null : id.equals(other.id)) && timestamp == other.timestamp &&
                (name == null ? other.name == null : name.equals(other.name)) &&
                (coverPhotoIds != null && !coverPhotoIds.isEmpty() ? coverPhotoIds.equals(other.coverPhotoIds)
                        : other.coverPhotoIds == null || other.coverPhotoIds.isEmpty()) &&
                type == other.type && creationDate == other.creationDate;
    }
}
