/*
 * Splits each field value into 40-byte keys and reassembles it. encode slices the value into parts
 * and puts each part in its own key, tagged with the object id, field ordinal and part index.
 * decode collects one object's parts for one field, checks that the indices are unique and
 * contiguous from 0, and joins the parts in index order.
 */
package com.amazon.onelens.serialization;

import com.amazon.adrive.setrec.SyncKey;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

/**
 * Each key is 40 bytes: the object id (16), the field id (1), a part index (1), then a part of
 * the value. Values longer than one part span several keys.
 *
 * <p>With exact lengths, a byte before each part holds its length, so values come back exactly as
 * written. Without them (protocol V1), parts are padded with zeros to their full width and values
 * come back padded, so a value cannot end in an optional field such as the asset hash.</p>
 */
final class V1TripleEncoding implements TripleEncoding {
    static final int KEY_SIZE = 40;
    /**
     * Object id (16 bytes), field id and part index.
     */
    private static final int HEADER_SIZE = 18;
    /**
     * The part index is one byte.
     */
    private static final int MAX_PARTS = 256;

    private final boolean exactLengths;
    private final int partSize;

    V1TripleEncoding(final boolean exactLengths) {
        this.exactLengths = exactLengths;
        // 22 value bytes per key without exact lengths and 21 with them, since the length byte
        // takes one.
        this.partSize = KEY_SIZE - HEADER_SIZE - (exactLengths ? 1 : 0);
    }

    @Override
    public UUID getObjectId(final SyncKey key) {
        final ByteBuffer b = key.asBuffer();
        // Absolute reads, which leave the key buffer's position unchanged.
        return new UUID(b.getLong(0), b.getLong(8));
    }

    @Override
    public int getFieldId(final SyncKey key) {
        return key.asBuffer().get(16) & 0xFF;
    }

    @Override
    public void encode(final Collection<SyncKey> keys, final UUID id, final SyncField field, final ByteBuffer value) {
        // An empty value still takes one key, so that it differs from an absent one.
        final int parts = Math.max(1, (value.remaining() + partSize - 1) / partSize);
        // With exact lengths, a 50-byte value takes (50 + 20) / 21 = 3 parts of 21, 21 and 8
        // bytes. At most 256 parts are allowed so the index fits in one byte; longer values throw
        // IllegalArgumentException.
        if (parts > MAX_PARTS) {
            throw new IllegalArgumentException("Value too long for " + field);
        }
        for (int i = 0; i < parts; i++) {
            final ByteBuffer key = ByteBuffer.allocate(KEY_SIZE);
            key.putLong(id.getMostSignificantBits()).putLong(id.getLeastSignificantBits());
            // Index i runs from 0 to at most 255 and is stored as one unsigned byte.
            key.put((byte) field.ordinal()).put((byte) i);
            final int length = Math.min(partSize, value.remaining());
            if (exactLengths) {
                key.put((byte) length);
            }
            // Consumes the value buffer, so encode leaves it with nothing remaining.
            for (int j = 0; j < length; j++) {
                key.put(value.get());
            }
            // Bytes after the part stay zero from allocate; without exact lengths, decode returns
            // them as padding.
            keys.add(SyncKey.fromData(key.array()));
        }
    }

    @Override
    public byte[] decode(final UUID id, final SyncField field, final Iterable<SyncKey> keys) {
        final TreeMap<Integer, ByteBuffer> parts = new TreeMap<>();
        int total = 0;
        for (final SyncKey key : keys) {
            final ByteBuffer b = key.asBuffer();
            // Keys of other objects or fields are skipped, so keys may hold a mix of many.
            if (b.getLong(0) != id.getMostSignificantBits() || b.getLong(8) != id.getLeastSignificantBits()
                    || (b.get(16) & 0xFF) != field.ordinal()) {
                continue;
            }
            ((Buffer) b).position(HEADER_SIZE);
            if (exactLengths) {
                final int length = b.get() & 0xFF;
                // encode never writes a length byte above the part width.
                if (length > partSize) {
                    throw new DataIntegrityException("Bad part length for " + field);
                }
                ((Buffer) b).limit(HEADER_SIZE + 1 + length);
            }
            // Two keys for one part come from two values that were never reconciled.
            if (parts.put(b.get(17) & 0xFF, b) != null) {
                throw new DataIntegrityException("Conflicting values for " + field);
            }
            // Without exact lengths, every part counts its full 22 bytes, padding included.
            total += b.remaining();
        }
        if (parts.isEmpty()) {
            return null;
        }
        // Indices are distinct and at least 0, so the highest equals size - 1 only when 0 through
        // size - 1 are all present; parts {0, 2} have lastKey 2 but size - 1 = 1.
        if (parts.lastKey() != parts.size() - 1) {
            throw new DataIntegrityException("Missing part of " + field);
        }
        final ByteBuffer value = ByteBuffer.allocate(total);
        for (final Map.Entry<Integer, ByteBuffer> part : parts.entrySet()) {
            // TreeMap iterates in ascending index, so parts join in their written order; each put
            // copies the part from its position to its limit.
            value.put(part.getValue());
        }
        return value.array();
    }
}
