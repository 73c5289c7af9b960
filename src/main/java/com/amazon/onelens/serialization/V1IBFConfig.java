package com.amazon.onelens.serialization;

import com.amazon.adrive.setrec.ibf.IBF;
import com.amazon.adrive.setrec.ibf.IBFConfig;
import com.google.common.hash.HashFunction;
import com.google.common.hash.Hasher;
import com.google.common.hash.Hashing;

import java.nio.ByteBuffer;

/**
 * Early version of an implementation of the {@code IBFConfig} interface.
 *
 */
final class V1IBFConfig implements IBFConfig {
    /**
     * asLong() takes the first 8 bytes of the 128-bit Murmur3 hash.
     */
    static final HashFunction HASH_FUNCTION = Hashing.murmur3_128();

/*
 * computeFold is duplicated in V4IBFConfig, so if there are ever any changes to it,
 * they should be made there too to keep them in sync
 */

    @Override
    public int[] computeFold(final int fromSize, final int toSize) {
        // Index i folds to i % toSize; e.g. 12 into 4 gives 0,1,2,3,0,1,2,3,... A toSize of 0
        // throws ArithmeticException.
        if (fromSize % toSize != 0) {
            throw new IBF.NonFoldableIBFException("IBF not divisible by target size");
        }

        final int[] folding = new int[fromSize];
        for (int i = 0; i < fromSize; i++) {
            folding[i] = i % toSize;
        }
        return folding;
    }

    @Override
    public IBF.BucketAssignments assignBuckets(final byte[] obj, final int size) {
        final long result = HASH_FUNCTION.hashBytes(obj).asLong();

        final long hash = result;
        final long checkSum;

        long tmp;

        // Note: not a strong 64 bit hash function but this only needs to
        // be good enough, not perfect ;)
        tmp = hash;
        // Integer mixing steps. The resulting checkSum is what BucketAssignments stores as hash
        // and slices into bucket indexes.
        tmp = (tmp << 21) + ~tmp;
        tmp = tmp ^ (tmp >>> 24);
        tmp = (tmp + (tmp << 3)) + (tmp << 8); // tmp * 265
        tmp = tmp ^ (tmp >>> 14);
        tmp = (tmp + (tmp << 2)) + (tmp << 4); // tmp * 21
        tmp = tmp ^ (tmp >>> 28);
        checkSum = tmp + (tmp << 31);

        return new BucketAssignments(obj, checkSum, size);
    }

    @Override
    public int getStratumFor(final byte[] key) {
        final long hash = HASH_FUNCTION.hashBytes(key).asLong();
        // Each extra trailing zero halves the odds, so stratum k has probability 2^-(k+1). A zero
        // hash gives 64.
        return Long.numberOfTrailingZeros(hash);
    }

    private final static class BucketAssignments implements IBF.BucketAssignments {
        private final byte[] rawKey;
        private final long hash;
        private final int size;

        BucketAssignments(final byte[] rawKey, final long hash, final int size) {
            this.rawKey = rawKey;
            this.hash = hash;
            this.size = size;
        }

        @Override
        public int getBucketIndex(final int hashIndex) {
            // (we don't need strong hash funcs here, everything except for the check hash below does
            //  a simple rolling shift and mod) ;)
            final int index = (int)((this.hash >> (hashIndex * 16)) % this.size);
            // Java % keeps the dividend's sign; e.g. -3 % 10 = -3 becomes 7. Shift counts wrap mod
            // 64, so hashIndex 4 reuses index 0's bits.
            return (index < 0) ? (index + this.size) : (index);
        }

        @Override
        public byte[] getCheckSum(final int stratumIndex) {
            // Appending the stratum byte gives one key a different checksum per stratum.
            // stratumIndex is truncated to its low 8 bits.
            final ByteBuffer buffer = ByteBuffer.allocate(8);

            final Hasher hasher = HASH_FUNCTION.newHasher();
            hasher.putBytes(this.rawKey);
            hasher.putByte((byte)stratumIndex);
            buffer.putLong(hasher.hash().asLong());

            return buffer.array();
        }
    }
}
