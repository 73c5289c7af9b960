/*
 * Extends a media asset with a duration in milliseconds that is stored in its own triple, separate
 * from the media fields. Decoding fills a SyncPhoto from the same keys, copies its fields across,
 * and then reads the duration. Encoding emits a plain SyncMedia copy's keys and appends the
 * duration key.
 */
package com.amazon.onelens.serialization;

import com.amazon.adrive.setrec.SyncKey;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.UUID;

/**
 * A {@link SyncObject} representing a video asset that has been uploaded to ADrive
 *
 */
public final class SyncVideo extends SyncMedia {
    public long durationInMs = 0;

    @Override
    public SyncObjectDao<SyncMedia> getDao() {
        return dao;
    }

    @Override
    public long getFieldMask() {
        // Advertises both the video-only field and every media field, since both kinds of keys are
        // read and written.
        return SyncField.VIDEO_FIELD_MASK | SyncField.MEDIA_FIELD_MASK;
    }

    @Override
    public void toObject(ProtocolVersion protocolVersion, Iterable<SyncKey> syncKeys, UUID interestID) {
        // decode into a photo to get the superclass fields populated
        final SyncMedia parent = new SyncPhoto();
        parent.toObject(protocolVersion, syncKeys, interestID);

        // Each SyncMedia field is copied by hand, so a field added to SyncMedia stays at its
        // default here unless it is also added to this list.
        this.id = parent.id;
        this.timestamp = parent.timestamp;
        this.name = parent.name;
        this.width = parent.width;
        this.height = parent.height;
        this.folderId = parent.folderId;
        this.assetHash = parent.assetHash;
        this.mediaType = parent.mediaType;
        this.creationDate = parent.creationDate;
        this.uploadedDate = parent.uploadedDate;
        this.mimeType = parent.mimeType;

        final TripleEncoding encoding = protocolVersion.TRIPLE_ENCODING;

        // A missing duration decodes as 0, just as missing media fields do.
        final byte[] value = SyncObjectEncoding.toValue(encoding, interestID, SyncField.VIDEO_DURATION_IN_MS, syncKeys);
        if (value != null) {
            final ByteBuffer buffer = ByteBuffer.wrap(value);
            this.durationInMs = buffer.getLong();
        } else {
            this.durationInMs = 0;
        }
    }

    @Override
    public Collection<SyncKey> fromObject(final ProtocolVersion protocolVersion) {
        // Encoding a SyncMedia copy runs the base fromObject instead of this override, which keeps
        // the call from recursing into itself. When the id is null the base result is empty and
        // nothing is added below.
        Collection<SyncKey> keys = new SyncMedia(this).fromObject(protocolVersion);

        final TripleEncoding encoding = protocolVersion.TRIPLE_ENCODING;
        if (this.id != null) {
            final UUID interestID = UUID.fromString(this.id);

            // Only eight bytes are used; flip makes the triple carry exactly the long.
            final ByteBuffer buffer = ByteBuffer.allocate(32);

            buffer.putLong(this.durationInMs);
            ((Buffer) buffer).flip();
            SyncObjectEncoding.fromTriple(encoding, keys, interestID, SyncField.VIDEO_DURATION_IN_MS, buffer);
        }

        return keys;
    }

    @Override
    public SyncVideo clone() {
        // The inherited clone copies every field, durationInMs included.
        final SyncVideo result = (SyncVideo)super.clone();
        result.durationInMs = this.durationInMs;
        return result;
    }

    @Override
    public boolean equals(final Object other) {
        boolean result = super.equals(other);
        if (result) {
            // super.equals returns true only when both classes match, so other is a SyncVideo at
            // this point.
            final SyncVideo that = (SyncVideo)other;
            result = (this.durationInMs == that.durationInMs);
        }
        return result;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // The compound XOR narrows the long result to int, so only the duration's low 32 bits
        // affect the hash.
        result ^= this.durationInMs;
        return result;
    }
}
