/*
 * Contract for packing (object id, field, value) triples into fixed-size sync keys and reading
 * them back. encode may split one value across several keys. decode picks out the keys of one
 * object and field from among any others and reassembles the value.
 */
package com.amazon.onelens.serialization;

import com.amazon.adrive.setrec.SyncKey;

import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.UUID;

/**
 * Maps triples (object id, {@link SyncField}, value) to {@link SyncKey}s and back.
 */
public interface TripleEncoding {
    UUID getObjectId(SyncKey key);

    /**
     * @return the ordinal of the key's {@link SyncField}
     */
    int getFieldId(SyncKey key);

    /**
     * Adds to {@code keys} the keys that carry the remaining bytes of {@code value}.
     */
    void encode(Collection<SyncKey> keys, UUID id, SyncField field, ByteBuffer value);

    /**
     * @return the value of {@code field} of object {@code id} among {@code keys}, or null if
     * none of them carries it
     * @throws DataIntegrityException if the keys of that value conflict or one is missing
     */
    byte[] decode(UUID id, SyncField field, Iterable<SyncKey> keys);
}
