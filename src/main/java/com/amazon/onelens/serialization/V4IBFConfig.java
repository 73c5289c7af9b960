package com.amazon.onelens.serialization;

import com.amazon.adrive.setrec.ibf.IBF;
import com.amazon.adrive.setrec.ibf.IBFConfig;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/**
 * An implementation of the {@code IBFConfig} interface that is used by V4 of the protocol
 *
 */
final class V4IBFConfig implements IBFConfig {

/*
 * computeFold is duplicated in V1IBFConfig as well; if you make any changes here, make
 * them there too.
 */
    static MessageDigest newMD5() {
        // A new digest per call, since a MessageDigest instance holds state and is not
        // thread-safe.
        try {
            return MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("No SPI provides MD5");
        }
    }

    @Override
    public int[] computeFold(int fromSize, int toSize) {
        // Same fold as V1IBFConfig: index i maps to i % toSize.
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
    public IBF.BucketAssignments assignBuckets(byte[] obj, int size) {
        final MessageDigest digest = newMD5();
        // The 16-byte digest holds four ints, so only hashIndex 0 to 3 is valid. A larger index
        // makes getInt throw IndexOutOfBoundsException.
        final ByteBuffer hash = ByteBuffer.wrap(digest.digest(obj));
        return new BucketAssignments(obj, hash, size);
    }

    @Override
    public int getStratumFor(byte[] key) {
        final MessageDigest digest = newMD5();
        final byte[] hash = digest.digest(key);
        // Counts trailing zero bits from the last byte backward; e.g. last byte 0 and the one
        // before it 0x08 gives 8 + 3 = 11. An all-zero digest gives 128.
        for (int i = 0; i < hash.length; i++) {
            final byte l = hash[hash.length - 1 - i];
            if (l != 0) {
                return (i * 8) + Integer.numberOfTrailingZeros(l);
            }
        }
        return hash.length * 8;
    }

    private final static class BucketAssignments implements IBF.BucketAssignments {
        private final byte[] rawKey;
        private final ByteBuffer hash;
        private final int size;

        BucketAssignments(final byte[] rawKey, final ByteBuffer hash, final int size) {
            this.rawKey = rawKey;
            this.hash = hash;
            this.size = size;
        }

        @Override
        public int getBucketIndex(int hashIndex) {
            // NOTE if hashes are > capacity of int then this (and the lengths of the hash values used
            // in getCheckSum()) will need to be readjusted
            final int hash = this.hash.getInt(hashIndex * 4);
            // Clearing the sign bit keeps the index in 0..size-1.
            return (hash & Integer.MAX_VALUE) % this.size;
        }

        @Override
        public byte[] getCheckSum(int stratumIndex) {
            final MessageDigest digest = newMD5();
            digest.update(this.rawKey);
            digest.update((byte)stratumIndex);
            // Keeps the first 8 bytes of MD5(key followed by the stratum byte), the same checksum
            // length as V1.
            return Arrays.copyOfRange(digest.digest(), 0, 8);
        }
    }
}
