/*
 * Shrinks a serialized IBF by writing only the non-empty buckets, together with a bitmap that says
 * which ones they are. Reading emits an all-zero bucket for every clear bit, so the bucket
 * sequence comes back as it was written.
 */
package com.amazon.onelens.serialization;

import com.amazon.adrive.setrec.ibf.IBF;
import com.google.common.io.ByteArrayDataOutput;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Leaves out empty buckets: the bucket count, a bitmap with one bit set per non-empty bucket
 * (bucket i at bit i % 8 of byte i / 8), then the non-empty buckets in order.
 */
final class V3IBFSerializer extends IBFSerializer {
    @Override
    public void serializeIBF(final IBF.BucketSource source, final ByteArrayDataOutput out) {
        final int bucketCount = source.getBucketCount();
        // One bit per bucket, rounded up: 4096 buckets need 512 bytes, and 9 need 2.
        final byte[] bitmap = new byte[(bucketCount + 7) / 8];
        // Buckets are buffered because the bitmap, which is written before them, is complete only
        // after every bucket has been seen.
        final List<byte[]> filled = new ArrayList<>();
        source.emitTo(new IBF.BucketSink() {
            private int index = 0;

            @Override
            public void emitBucket(final int count, final ByteBuffer keySum, final ByteBuffer checkSum) {
                final byte[] bucket = toBytes(count, keySum, checkSum);
                // An all-zero bucket is exactly what reading emits for a clear bit, so skipping it
                // loses nothing.
                if (!isZero(bucket)) {
                    // Bucket 10 sets bit 2 of byte 1.
                    bitmap[index / 8] |= (byte) (1 << (index % 8));
                    filled.add(bucket);
                }
                index++;
            }
        });
        out.writeInt(bucketCount);
        out.write(bitmap);
        for (final byte[] bucket : filled) {
            out.write(bucket);
        }
    }

    private static boolean isZero(final byte[] bytes) {
        for (final byte b : bytes) {
            if (b != 0) {
                return false;
            }
        }
        return true;
    }

    @Override
    int minBitsPerBucket() {
        // Each bucket takes at least its bitmap bit.
        return 1;
    }

    @Override
    void readBuckets(final int bucketCount, final ByteBuffer in, final IBF.BucketSink sink) {
        final byte[] bitmap = new byte[(bucketCount + 7) / 8];
        // Throws BufferUnderflowException if the bitmap is cut short.
        in.get(bitmap);
        for (int i = 0; i < bucketCount; i++) {
            if ((bitmap[i / 8] & (1 << (i % 8))) != 0) {
                readBucket(in, sink);
            } else {
                // A clear bit consumes no input.
                sink.emitBucket(0, ByteBuffer.wrap(new byte[40]), ByteBuffer.wrap(new byte[8]));
            }
        }
    }
}
