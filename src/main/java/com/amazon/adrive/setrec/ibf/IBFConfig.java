package com.amazon.adrive.setrec.ibf;

/**
 * Configuration settings for making/checking IBFs
 */
public interface IBFConfig {
    /**
     * @param key - assign this key to buckets
     * @param bucketCount - the number of buckets to use
     *
     * @return - for each assignment, the index of the bucket to put it in along with its checksum value
     */
    IBF.BucketAssignments assignBuckets(byte[] key, int bucketCount);

    /**
     * @param keyData - a key to find the stratum for
     *
     * @return - the stratum for the key
     */
    int getStratumFor(byte[] keyData);

    /**
     * Computes how the buckets of an IBF are folded down to another size.
     *
     * @param fromSize - the current number of buckets
     * @param toSize - the number of buckets after folding
     *
     * @return an array representing a map from bucket positions in one fold
     * to another, for a whole IBF. For each array index i in the range
     * 0 <= i < fromSize
     * the value gives the index j in the range
     * 0 <= j < toSize
     * of the bucket for that fold.
     */
    int[] computeFold(final int fromSize, final int toSize);
}
