/*
 * Reads an IBF as a bucket count followed by a body whose layout each subclass chooses, and
 * rebuilds it by handing IBF.createFromBuckets a bucket source that reads from the buffer. The
 * shared helpers give every bucket the same fixed 52-byte form. minBitsPerBucket lets the base
 * class check the declared count against the bytes left before any bucket is read.
 */
package com.amazon.onelens.serialization;

import com.amazon.adrive.setrec.ibf.IBF;
import com.amazon.adrive.setrec.ibf.IBFConfig;
import com.google.common.io.ByteArrayDataOutput;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

/**
 * Writes IBFs to bytes and reads them back. A bucket is written as its count (int), key sum (40
 * bytes) and checksum (8 bytes).
 */
public abstract class IBFSerializer {
    /**
     * 52 bytes: a 4-byte count, a 40-byte key sum and an 8-byte checksum.
     */
    static final int BUCKET_SIZE = 4 + 40 + 8;

    public abstract void serializeIBF(IBF.BucketSource source, ByteArrayDataOutput out);

    /**
     * Reads one IBF that {@link #serializeIBF} wrote, leaving {@code in} just after it.
     *
     * @throws DataIntegrityException if {@code in} holds no complete IBF
     */
    public IBF deserializeIBF(final IBFConfig config, final ByteBuffer in) {
        try {
            final int bucketCount = in.getInt();
            // Rejects a count that the rest of the buffer could not hold even at the smallest
            // bucket size; the long arithmetic keeps the product from overflowing. With V1's 416
            // bits per bucket and 104 bytes (832 bits) left, a count of 2 passes and 3 fails.
            if (bucketCount < 0 || (long) bucketCount * minBitsPerBucket() > in.remaining() * 8L) {
                throw new DataIntegrityException("Bad IBF size " + bucketCount);
            }
            return IBF.createFromBuckets(config, new IBF.BucketSource() {
                @Override
                public int getBucketCount() {
                    return bucketCount;
                }

                @Override
                public void emitTo(final IBF.BucketSink sink) {
                    // Runs only when createFromBuckets calls emitTo, and reads from the same
                    // buffer, so in advances past the buckets at that point.
                    readBuckets(bucketCount, in, sink);
                }
            });
        } catch (BufferUnderflowException e) {
            throw new DataIntegrityException("Truncated IBF");
        }
    }

    /**
     * @return the fewest bits that one bucket takes in the serialized form
     */
    abstract int minBitsPerBucket();

    abstract void readBuckets(int bucketCount, ByteBuffer in, IBF.BucketSink sink);

    /**
     * @return the bucket as it is written; all zeros when it is empty
     */
    static byte[] toBytes(final int count, final ByteBuffer keySum, final ByteBuffer checkSum) {
        // The key sum must have 40 bytes remaining and the checksum 8; more would overflow the
        // 52-byte buffer and throw.
        return ByteBuffer.allocate(BUCKET_SIZE).putInt(count).put(keySum).put(checkSum).array();
    }

    static void readBucket(final ByteBuffer in, final IBF.BucketSink sink) {
        // Throws BufferUnderflowException when fewer than 52 bytes remain.
        final int count = in.getInt();
        final byte[] keySum = new byte[40];
        final byte[] checkSum = new byte[8];
        in.get(keySum);
        in.get(checkSum);
        sink.emitBucket(count, ByteBuffer.wrap(keySum), ByteBuffer.wrap(checkSum));
    }
}
