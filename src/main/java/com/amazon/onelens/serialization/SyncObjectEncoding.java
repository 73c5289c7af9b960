/*
 * Converts typed fields (strings, single UUIDs and UUID lists) to the byte values that a
 * TripleEncoding splits into keys, and decodes them back. Strings travel as UTF-8, and UUIDs as 16
 * bytes each with the most significant half first. Decoding strips the zero padding that encodings
 * without exact lengths add: trailing zero bytes for strings, and a nil UUID for lists.
 */
package com.amazon.onelens.serialization;

import com.amazon.adrive.setrec.SyncKey;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Encodes the fields of {@link SyncObject}s as keys of a {@link TripleEncoding}, and decodes
 * them. A null field writes no key, and a field without keys decodes as null.
 */
public final class SyncObjectEncoding {
    /**
     * Two longs per id.
     */
    private static final int UUID_SIZE = 16;

    private SyncObjectEncoding() {
    }

    /**
     * @throws DataIntegrityException if the keys of the value conflict
     */
    public static byte[] toValue(final TripleEncoding encoding, final UUID id, final SyncField field,
                                 final Iterable<SyncKey> keys) {
        return encoding.decode(id, field, keys);
    }

    public static void fromTriple(final TripleEncoding encoding, final Collection<SyncKey> keys, final UUID id,
                                  final SyncField field, final ByteBuffer value) {
        encoding.encode(keys, id, field, value);
    }

    public static String fieldToString(final TripleEncoding encoding, final Iterable<SyncKey> keys, final UUID id,
                                       final SyncField field) {
        final byte[] value = toValue(encoding, id, field, keys);
        if (value == null) {
            return null;
        }
        // Drops the zero padding of encodings without exact lengths.
        int length = value.length;
        // With a 22-byte part and the string "ab", the value is 'a', 'b' and 20 zeros, so length
        // ends at 2; zero bytes at the end of a stored string are removed the same way.
        while (length > 0 && value[length - 1] == 0) {
            length--;
        }
        return new String(value, 0, length, StandardCharsets.UTF_8);
    }

    public static void fromStringField(final TripleEncoding encoding, final Collection<SyncKey> keys, final UUID id,
                                       final SyncField field, final String value) {
        // A null string adds no key. An empty one still adds one key through encode, so it decodes
        // as an empty string rather than null.
        if (value != null) {
            fromTriple(encoding, keys, id, field, ByteBuffer.wrap(value.getBytes(StandardCharsets.UTF_8)));
        }
    }

    public static String fieldToUUID(final TripleEncoding encoding, final Iterable<SyncKey> keys, final UUID id,
                                     final SyncField field) {
        final List<String> ids = fieldToUUIDList(encoding, keys, id, field);
        // Only the first id counts; an absent field or an empty list gives null.
        return ids.isEmpty() ? null : ids.get(0);
    }

    public static void fromUUIDField(final TripleEncoding encoding, final Collection<SyncKey> keys, final UUID id,
                                     final SyncField field, final String value) {
        if (value != null) {
            fromUUIDListField(encoding, keys, id, field, Collections.singletonList(value));
        }
    }

    /**
     * @return the ids in their written order; empty, never null, when the field has no keys
     */
    public static List<String> fieldToUUIDList(final TripleEncoding encoding, final Iterable<SyncKey> keys,
                                               final UUID id, final SyncField field) {
        final List<String> ids = new ArrayList<>();
        final byte[] value = toValue(encoding, id, field, keys);
        if (value != null) {
            final ByteBuffer b = ByteBuffer.wrap(value);
            // A tail shorter than 16 bytes is padding and is skipped. Three ids without exact
            // lengths take 48 bytes in three 22-byte parts, 66 bytes in all, so 18 zero bytes
            // remain after the third id and read as the nil UUID below.
            while (b.remaining() >= UUID_SIZE) {
                final UUID uuid = new UUID(b.getLong(), b.getLong());
                // The nil UUID is zero padding, which ends the list.
                if (uuid.getMostSignificantBits() == 0 && uuid.getLeastSignificantBits() == 0) {
                    break;
                }
                ids.add(uuid.toString());
            }
        }
        return ids;
    }

    public static void fromUUIDListField(final TripleEncoding encoding, final Collection<SyncKey> keys, final UUID id,
                                         final SyncField field, final List<String> value) {
        if (value != null) {
            // Exactly 16 bytes per id, with no padding.
            final ByteBuffer b = ByteBuffer.allocate(UUID_SIZE * value.size());
            for (final String s : value) {
                // UUID.fromString throws IllegalArgumentException for a string that isn't a UUID.
                final UUID uuid = UUID.fromString(s);
                b.putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits());
            }
            ((Buffer) b).flip();
            fromTriple(encoding, keys, id, field, b);
        }
    }
}
