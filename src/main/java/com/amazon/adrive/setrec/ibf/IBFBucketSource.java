/*
 * Reads an IBF's buckets directly through package access. It streams each bucket's count, key sum
 * and checksum to a BucketSink in array order.
 */
package com.amazon.adrive.setrec.ibf;

import java.nio.ByteBuffer;

/**
 * Exposes the buckets of one {@link IBF} as a {@link IBF.BucketSource}, so that serializers
 * outside this package can write them out.
 */
public final class IBFBucketSource implements IBF.BucketSource {
    private final IBF ibf;

    public IBFBucketSource(final IBF ibf) {
        this.ibf = ibf;
    }

    @Override
    public int getBucketCount() {
        return ibf.buckets.length;
    }

    @Override
    public void emitTo(final IBF.BucketSink sink) {
        for (final IBF.Bucket b : ibf.buckets) {
            // The buffers wrap the bucket arrays without copying, so the sink reads the live
            // bytes.
            sink.emitBucket(b.count, ByteBuffer.wrap(b.keySum), ByteBuffer.wrap(b.checkSum));
        }
    }
}
