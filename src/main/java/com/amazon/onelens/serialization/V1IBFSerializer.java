/*
 * Writes every bucket at its full 52-byte size after the bucket count, so an IBF of n buckets
 * takes 4 + 52n bytes and is read back one bucket at a time.
 */
package com.amazon.onelens.serialization;

import com.amazon.adrive.setrec.ibf.IBF;
import com.google.common.io.ByteArrayDataOutput;

import java.nio.ByteBuffer;

/**
 * The bucket count, then every bucket in order.
 */
final class V1IBFSerializer extends IBFSerializer {
    @Override
    public void serializeIBF(final IBF.BucketSource source, final ByteArrayDataOutput out) {
        out.writeInt(source.getBucketCount());
        source.emitTo(new IBF.BucketSink() {
            @Override
            public void emitBucket(final int count, final ByteBuffer keySum, final ByteBuffer checkSum) {
                out.write(toBytes(count, keySum, checkSum));
            }
        });
    }

    @Override
    int minBitsPerBucket() {
        // No bucket is ever skipped, so each one costs the full 416 bits.
        return BUCKET_SIZE * 8;
    }

    @Override
    void readBuckets(final int bucketCount, final ByteBuffer in, final IBF.BucketSink sink) {
        for (int i = 0; i < bucketCount; i++) {
            readBucket(in, sink);
        }
    }
}
