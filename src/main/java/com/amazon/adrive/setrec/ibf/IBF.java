package com.amazon.adrive.setrec.ibf;

import com.amazon.adrive.setrec.DifferentialSet;
import com.amazon.adrive.setrec.KeyReceiver;
import com.amazon.adrive.setrec.SyncKey;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;

import javax.xml.bind.DatatypeConverter;

/**
 * An invertible bloom filter (IBF) is similar to a standard Bloom
 * filter, but similarly to a counting bloom filter, IBFs support
 * deletion. IBFs also allow enumeration of the elements it contains.
 */
public final class IBF implements DifferentialSet<IBF> {

    final IBFConfig config;
    final Bucket[] buckets;

    /* Wraps an existing array of buckets */
    private IBF(final IBFConfig config, final Bucket[] buckets) {
        this.config = config;
        this.buckets = buckets;
    }

    public IBF(final IBFConfig config, final int size) {
        this.config = config;
        // Never fewer than 5 buckets, the same floor foldToSize enforces; for example, a requested
        // size of 3 gives 5 buckets.
        final Bucket[] bs = new Bucket[Math.max(size, 5)];
        for (int i = 0; i < bs.length; ++i) {
            bs[i] = new Bucket();
        }
        buckets = bs;
    }

    @Override
    public IBF clone() {
        final Bucket[] bucketCopies = new Bucket[buckets.length];
        for (int i = 0; i < bucketCopies.length; i++) {
            bucketCopies[i] = buckets[i].clone();
        }
        final IBF ibf = new IBF(config, bucketCopies);
        return ibf;
    }

    @Override
    public void addKey(final byte[] key) {
        update(key, 1);
    }

    @Override
    public void subtractKey(final byte[] key) {
        update(key, -1);
    }

    public void update(final byte[] key, final int increment) {
        // A key must be exactly as wide as Bucket.keySum (40 bytes), because update XORs the key
        // into it byte by byte.
        if (key.length != 40) {
            throw new IllegalArgumentException("Wrong key size");
        }
        final BucketAssignments ba = config.assignBuckets(key, buckets.length);
        // Each key touches four buckets, and each bucket gets its own checksum from the
        // configuration.
        for (int i = 0; i < 4; i++) {
            final int bi = ba.getBucketIndex(i);
            buckets[bi].update(increment, key, ba.getCheckSum(i));
        }
    }

    /**
     * Computes and returns this minus <tt>other</tt>, bucket by bucket.
     *
     * The operation is not commutative:
     *
     * <pre>
     * <code>
     * ibfA.difference(ibfB) != ibfB.difference(ibfA)
     * </code>
     * </pre>
     *
     * @param other - the IBF to compare to
     * @return a new IBF holding the difference
     */

    public IBF difference(final IBF other) {
        // The clone is made first so that this IBF stays unchanged. Config is compared by
        // reference, so both IBFs must share one IBFConfig instance.
        final IBF result = this.clone();
        if (other.config != result.config) {
            throw new IllegalArgumentException("Mismatched IBF configurations");
        }
        if (other.buckets.length != result.buckets.length) {
            throw new IllegalArgumentException("Mismatched IBF sizes");
        }
        for (int i = 0; i < result.buckets.length; ++i) {
            // Counts subtract and sums XOR, so a key present in both cancels out. A key only in
            // this IBF is left with count +1, and one only in other with -1.
            result.buckets[i].updateFrom(other.buckets[i], -1);
        }

        return result;
    }

    /**
     * Recreate an IBF with (possibly) fewer buckets than this one,
     * using the fold map computed by the configuration.
     *
     * @throws NonFoldableIBFException - if requested new size is too small or larger than the current size
     *
     */
    public IBF foldToSize(final int newSize) {
        final int oldSize = buckets.length;

        if (newSize < 5) {
            throw new NonFoldableIBFException("Folded size too small");
        }

        if (newSize > oldSize) {
            throw new NonFoldableIBFException("Unfolded size smaller than folded size");
        }

        final int[] foldMap;
        // With equal sizes, an identity map is used and computeFold is not consulted.
        if (newSize == oldSize) {
            foldMap = new int[newSize];
            for (int i = 0; i < foldMap.length; ++i) {
                foldMap[i] = i;
            }
        } else {
            foldMap = config.computeFold(oldSize, newSize);
        }

        final Bucket[] newBuckets = new Bucket[newSize];
        for (int i = 0; i < newBuckets.length; i++) {
            newBuckets[i] = new Bucket();
        }

        for (int i = 0; i < buckets.length; ++i) {
            // Buckets that map to the same target merge: counts add and sums XOR. foldMap must
            // cover every old index.
            newBuckets[foldMap[i]].updateFrom(buckets[i], 1);
        }

        return new IBF(config, newBuckets);
    }

    /**
     * Enumerate the keys in the IBF. Decoding consumes the buckets of this IBF.
     *
     * @return the keys found with a positive count and those found with a negative count
     */
    public Difference unravelToKeys() {
        final HashSet<SyncKey> added = new HashSet<SyncKey>();
        final HashSet<SyncKey> removed = new HashSet<SyncKey>();
        extractKeys(new KeyReceiver() {
            @Override
            public void addKey(final byte[] key) {
                added.add(SyncKey.fromData(key));
            }

            @Override
            public void subtractKey(final byte[] key) {
                removed.add(SyncKey.fromData(key));
            }
        });
        return new Difference(added, removed);
    }

    public static final class Difference {
        public final Collection<SyncKey> keysAdded;
        public final Collection<SyncKey> keysRemoved;

        public Difference(final Collection<SyncKey> added, final Collection<SyncKey> removed) {
            this.keysAdded = added;
            this.keysRemoved = removed;
        }

        @Override
        public boolean equals(final Object o) {
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            final Difference cd = (Difference) o;
            return keysAdded.equals(cd.keysAdded) && keysRemoved.equals(cd.keysRemoved);
        }

        @Override
        public int hashCode() {
            return keysAdded.hashCode() ^ keysRemoved.hashCode();
        }
    }

    /**
     * Enumerate the (key checksum) items in the IBF, providing functional receivers
     */
    private void extractKeys(final KeyReceiver receiver) {
        boolean foundOne = true;
        // One buffer is reused for every key, so a receiver sees its contents overwritten by later
        // keys.
        byte[] key = new byte[40];
        // Removing one key can leave another bucket holding a single key, so passes repeat until a
        // whole pass finds nothing.
        while (foundOne) {
            foundOne = false;
            for (final Bucket b : buckets) {
                final int count = b.count;
                // A count of +1 or -1 only makes this bucket a candidate; it may still hold
                // several keys whose counts net to one.
                if (Math.abs(count) == 1) {
                    // Found a single
                    System.arraycopy(b.keySum, 0, key, 0, key.length);
                    // Take the key out of all four of its buckets. The bucket holds exactly this
                    // key only if count, keySum and checkSum all reach zero afterwards.
                    update(key, -count);
                    if (b.isEmpty()) {
                        if (count > 0) {
                            receiver.addKey(key);
                        } else {
                            receiver.subtractKey(key);
                        }
                        foundOne = true;
                    } else {
                        // Not a pure bucket; restore it.
                        update(key, count);
                    }

                }
            }
        }
    }

    /**
     * @return true if every bucket is empty
     */
    public boolean isEmpty() {
        for (final Bucket b : buckets) {
            if (!b.isEmpty()) {
                return false;
            }
        }
        return true;
    }

    public int size() {
        return buckets.length;
    }

    public interface BucketAssignments {
        /**
         * Return the index of the i'th assigned bucket
         *
         * @param i - i'th hash position to get
         *            (0 <= i < 4)
         *
         * @return the i'th bucket assignment
         */
        int getBucketIndex(int i);

        /**
         * Return the checksum for the i'th bucket
         * assigned to the key
         *
         * @param i - i'th check sum position to get
         *            (0 <= i < 4)
         *
         * @return the i'th bucket checksum
         */
        byte[] getCheckSum(int i);
    }

    /**
     * @param bucketSource - the source of buckets to set into the IBF
     * @return - a new IBF with the buckets populated from the source
     */
    public static IBF createFromBuckets(final IBFConfig config, final BucketSource bucketSource) {
        // This capacity is only a hint; the IBF gets exactly as many buckets as emitTo emits.
        final ArrayList<Bucket> buckets = new ArrayList<Bucket>(bucketSource.getBucketCount());
        bucketSource.emitTo(new BucketSink() {
            @Override
            public void emitBucket(final int count, final ByteBuffer encodedKeySum, final ByteBuffer encodedCheckSum) {
                final Bucket b = new Bucket();
                b.count = count;
                // ByteBuffer.get fills all 40 key bytes and 8 checksum bytes, and throws
                // BufferUnderflowException if fewer remain.
                encodedKeySum.get(b.keySum);
                encodedCheckSum.get(b.checkSum);
                buckets.add(b);
            }
        });
        return new IBF(config, buckets.toArray(new Bucket[buckets.size()]));
    }

    public interface BucketSink {
        void emitBucket(int count, final ByteBuffer keySum, final ByteBuffer checksum);
    }

    public interface BucketSource {
        int getBucketCount();

        void emitTo(BucketSink sink);
    }

    @Override
    public boolean equals(final Object o) {
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final IBF cd = (IBF) o;
        return config == cd.config && Arrays.deepEquals(buckets, cd.buckets);
    }

    @Override
    public int hashCode() {
        return config.hashCode() ^ Arrays.deepHashCode(buckets);
    }

    @Override
    public String toString() {
        final StringBuilder result = new StringBuilder();
        result.append("\n");
        for (int i = 0; i < buckets.length; i++) {
            result.append("\t");
            result.append(Integer.valueOf(i).toString());
            result.append(": count=");
            result.append(Integer.valueOf(buckets[i].count).toString());
            result.append(", checkSum=");
            // Only count and checksum are printed; keySum is omitted.
            result.append(DatatypeConverter.printHexBinary(buckets[i].checkSum));
            result.append("\n");
        }
        return result.toString();
    }

    static final class Bucket implements Cloneable {
        public int count;
        public final byte[] keySum;
        public final byte[] checkSum;

        public Bucket() {
            this(0, new byte[40], new byte[8]);
        }

        private Bucket(final int count, final byte[] keySum, final byte[] checkSum) {
            this.count = count;
            this.keySum = keySum;
            this.checkSum = checkSum;
        }

        public void update(final int increment, final byte[] key, final byte[] designatedCheckSum) {
            // XOR undoes itself, so adding and subtracting a key change the sums identically. Only
            // count records the direction.
            count += increment;
            for (int i = 0; i < keySum.length; i++) {
                keySum[i] = (byte) (keySum[i] ^ key[i]);
            }
            for (int i = 0; i < checkSum.length; i++) {
                checkSum[i] = (byte) (checkSum[i] ^ designatedCheckSum[i]);
            }
        }

        public void updateFrom(final Bucket o, final int c) {
            // The factor scales only the count; the other bucket's sums are XORed in whatever c
            // is.
            update(c * o.count, o.keySum, o.checkSum);
        }

        @Override
        public Bucket clone() {
            return new Bucket(count, keySum.clone(), checkSum.clone());
        }

        @Override
        public int hashCode() {
            return count ^ Arrays.hashCode(keySum) ^ Arrays.hashCode(checkSum);
        }

        @Override
        public boolean equals(final Object o) {
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            final Bucket cd = (Bucket) o;
            return count == cd.count && Arrays.equals(keySum, cd.keySum) && Arrays.equals(checkSum, cd.checkSum);
        }

        /**
         * A count of zero alone is not enough: one key added and a different one subtracted leave
         * count 0 but non-zero sums.
         */
        public boolean isEmpty() {
            if (count != 0) {
                return false;
            }
            for (int i = 0; i < checkSum.length; i++) {
                if (checkSum[i] != 0) {
                    return false;
                }
            }
            for (int i = 0; i < keySum.length; i++) {
                if (keySum[i] != 0) {
                    return false;
                }
            }
            return true;
        }

    }

    public static final class NonFoldableIBFException extends RuntimeException {

        public NonFoldableIBFException(final String message) {
            super(message);
        }

    }
}
