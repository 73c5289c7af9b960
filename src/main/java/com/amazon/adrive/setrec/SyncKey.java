/*
 * Holds a key's bytes as a value object. fromData copies the input, and equals and hashCode
 * compare contents, so keys with equal bytes match in hash collections. addTo hands the bytes to a
 * KeyReceiver.
 */
package com.amazon.adrive.setrec;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * An immutable key of a reconciled set: the raw bytes that are added to a {@link DifferentialSet}.
 */
public final class SyncKey {
    private final byte[] data;

    private SyncKey(final byte[] data) {
        this.data = data;
    }

    /**
     * Copies {@code data}, so the caller may reuse its array afterwards.
     */
    public static SyncKey fromData(final byte[] data) {
        return new SyncKey(data.clone());
    }

    /**
     * @return a read-only view of the key's bytes
     */
    public ByteBuffer asBuffer() {
        return ByteBuffer.wrap(data).asReadOnlyBuffer();
    }

    public void addTo(final KeyReceiver set) {
        // Passes the internal array itself, not a copy, so a receiver that changed it would also
        // change this key's equality and hash.
        set.addKey(data);
    }

    @Override
    public boolean equals(final Object o) {
        return o instanceof SyncKey && Arrays.equals(data, ((SyncKey) o).data);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(data);
    }
}
