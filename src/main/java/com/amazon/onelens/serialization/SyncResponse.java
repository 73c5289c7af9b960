/*
 * Holds the server's IBF and converts it to and from bytes with the protocol version's IBF
 * serializer; unmarshal accepts only input that is exactly one IBF.
 */
package com.amazon.onelens.serialization;

import com.amazon.adrive.setrec.ibf.IBF;
import com.amazon.adrive.setrec.ibf.IBFBucketSource;
import com.google.common.io.ByteArrayDataOutput;
import com.google.common.io.ByteStreams;

import java.nio.ByteBuffer;

/**
 * The server's answer to a {@link SyncRequest}: its IBF, folded to the requested size. On the wire
 * it is just that IBF, as the version's {@link IBFSerializer} writes it.
 */
public final class SyncResponse {
    public final IBF serverIBF;

    public SyncResponse(final IBF serverIBF) {
        this.serverIBF = serverIBF;
    }

    public static SyncResponse withIBF(final IBF ibf) {
        return new SyncResponse(ibf);
    }

    public IBF getIBF() {
        return serverIBF;
    }

    public byte[] marshal(final ProtocolVersion version) {
        final ByteArrayDataOutput out = ByteStreams.newDataOutput();
        // IBFBucketSource presents the IBF's buckets to the serializer, which writes the bucket
        // count and then the buckets.
        version.IBF_SERIALIZER.serializeIBF(new IBFBucketSource(serverIBF), out);
        return out.toByteArray();
    }

    /**
     * @throws DataIntegrityException if {@code bytes} isn't exactly one IBF
     */
    public static SyncResponse unmarshal(final ProtocolVersion version, final byte[] bytes) {
        final ByteBuffer in = ByteBuffer.wrap(bytes);
        // Throws DataIntegrityException for a truncated or malformed IBF.
        final IBF ibf = version.IBF_SERIALIZER.deserializeIBF(version.IBF_CONFIG, in);
        // deserializeIBF stops after one IBF, so leftover bytes have to be rejected here.
        if (in.hasRemaining()) {
            throw new DataIntegrityException("Trailing bytes after the IBF");
        }
        return new SyncResponse(ibf);
    }
}
