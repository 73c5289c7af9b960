/*
 * Builds, marshals and parses the client's request for the server's IBF, and on the server turns
 * that request into a bucket count. The first byte selects the form: 0 is followed by an int size,
 * and 1 by an int stratum count and that many IBFs in the version's serializer format. For the
 * estimated form, the server decodes the difference between its own strata and the client's, then
 * rounds twice the estimate up to a power of two between 8 and 4096.
 */
package com.amazon.onelens.serialization;

import com.amazon.adrive.setrec.ibf.IBF;
import com.amazon.adrive.setrec.ibf.IBFBucketSource;
import com.amazon.adrive.setrec.ibf.IBFConfig;
import com.amazon.adrive.setrec.ibf.StrataEstimator;
import com.google.common.io.ByteArrayDataOutput;
import com.google.common.io.ByteStreams;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A client's request for the server's IBF, which says how large that IBF should be: either an
 * explicit size, or the client's strata so that the server estimates the difference.
 */
public final class SyncRequest {
    /**
     * The size {@link SyncContextBuilder} gives every IBF. Sizes are powers of two up to it, so
     * that an IBF of this size folds to each of them.
     */
    static final int MAX_IBF_SIZE = 4096;
    /**
     * The smallest power of two that {@link IBF#foldToSize} accepts.
     */
    static final int MIN_IBF_SIZE = 8;

    /**
     * Wire tags for the first byte of a request.
     */
    private static final byte EXPLICIT_SIZE = 0;
    private static final byte ESTIMATED_SIZE = 1;

    public final Estimator estimator;

    public SyncRequest(final Estimator estimator) {
        this.estimator = estimator;
    }

    public static SyncRequest fromExplicitSize(final int size) {
        return new SyncRequest(new ExplicitSize(size));
    }

    public static SyncRequest fromEstimator(final StrataEstimator estimator) {
        return new SyncRequest(new EstimatedSize(estimator));
    }

    /**
     * @param remote the estimator of the side that answers the request
     * @return the number of buckets the response's IBF should have
     */
    public int getEstimatedIBFSize(final StrataEstimator remote) {
        return estimator.getIBFSize(remote);
    }

    public byte[] marshal(final ProtocolVersion version) {
        // array() is the whole message only because serialize returns a buffer that fills its
        // backing array.
        return estimator.serialize(version).array();
    }

    /**
     * @throws DataIntegrityException if {@code bytes} doesn't describe a request
     */
    public static SyncRequest unmarshal(final ProtocolVersion version, final byte[] bytes) {
        final ByteBuffer in = ByteBuffer.wrap(bytes);
        try {
            final Estimator estimator;
            final byte type = in.get();
            if (type == EXPLICIT_SIZE) {
                estimator = new ExplicitSize(in.getInt());
            } else if (type == ESTIMATED_SIZE) {
                final int count = in.getInt();
                // Every stratum takes at least its 4-byte bucket count, so a count above the
                // remaining bytes cannot be valid; the check also bounds the list's initial
                // capacity.
                if (count < 0 || count > in.remaining()) {
                    throw new DataIntegrityException("Bad strata count " + count);
                }
                final List<IBF> strata = new ArrayList<>(count);
                for (int i = 0; i < count; i++) {
                    // Each call leaves in just after the stratum it read, so strata are read back
                    // to back.
                    strata.add(version.IBF_SERIALIZER.deserializeIBF(version.IBF_CONFIG, in));
                }
                estimator = new EstimatedSize(strata);
            } else {
                throw new DataIntegrityException("Unknown request type " + type);
            }
            // Extra bytes mean the input is not a request of this form.
            if (in.hasRemaining()) {
                throw new DataIntegrityException("Trailing bytes after the request");
            }
            return new SyncRequest(estimator);
        } catch (BufferUnderflowException e) {
            throw new DataIntegrityException("Truncated request");
        }
    }

    /**
     * How a request sizes the IBF, and its wire form.
     */
    public abstract static class Estimator {
        abstract int getIBFSize(StrataEstimator remote);

        /**
         * @return the marshalled request, filling the whole backing array
         */
        public abstract ByteBuffer serialize(ProtocolVersion version);
    }

    public static final class ExplicitSize extends Estimator {
        private final int size;

        public ExplicitSize(final int size) {
            this.size = size;
        }

        @Override
        int getIBFSize(final StrataEstimator remote) {
            return size;
        }

        @Override
        public ByteBuffer serialize(final ProtocolVersion version) {
            // One tag byte plus a 4-byte int; wrapping the array gives a buffer at position 0
            // covering all 5 bytes.
            return ByteBuffer.wrap(ByteBuffer.allocate(5).put(EXPLICIT_SIZE).putInt(size).array());
        }
    }

    public static final class EstimatedSize extends Estimator {
        private final List<IBF> strata;

        public EstimatedSize(final StrataEstimator estimator) {
            this(copyStrata(estimator));
        }

        private EstimatedSize(final List<IBF> strata) {
            this.strata = strata;
        }

        /**
         * Builds one IBF, with the estimator's own config, from each bucket source that
         * extractStrata returns.
         */
        private static List<IBF> copyStrata(final StrataEstimator estimator) {
            final IBFConfig config = estimator.getIBFConfig();
            final Collection<IBF.BucketSource> sources = estimator.extractStrata();
            final List<IBF> strata = new ArrayList<>(sources.size());
            for (final IBF.BucketSource source : sources) {
                strata.add(IBF.createFromBuckets(config, source));
            }
            return strata;
        }

        /**
         * Estimates the number of keys the two sides differ by from their strata (stratum i holds
         * about a 2^-(i+1) share of the keys): strata are decoded from the sparsest down, and the
         * first one that fails to decode scales the count found so far.
         */
        static long estimateDifference(final List<IBF> a, final List<IBF> b) {
            long count = 0;
            // Starts at the highest stratum index present on either side.
            for (int i = Math.max(a.size(), b.size()) - 1; i >= 0; i--) {
                final IBF diff;
                // A stratum that only one side has stands alone as the difference for that index.
                if (i >= b.size()) {
                    diff = a.get(i).clone();
                } else if (i >= a.size()) {
                    diff = b.get(i).clone();
                } else {
                    diff = a.get(i).difference(b.get(i));
                }
                final IBF.Difference keys = diff.unravelToKeys();
                // Decoding succeeded only if diff is empty after unravelToKeys. On failure, the
                // keys counted in the strata above i are scaled by 2^(i+1): three keys decoded
                // from strata 5 and 4, then a failure at stratum 3, give 3 << 4 = 48. A failure at
                // index 30 or higher yields Long.MAX_VALUE.
                if (!diff.isEmpty()) {
                    return i >= 30 ? Long.MAX_VALUE : count << (i + 1);
                }
                count += keys.keysAdded.size() + keys.keysRemoved.size();
            }
            // Every stratum decoded, so the count is exact.
            return count;
        }

        @Override
        int getIBFSize(final StrataEstimator remote) {
            // Twice as many buckets as differences decode with high odds.
            final long estimate = Math.min(estimateDifference(strata, copyStrata(remote)), MAX_IBF_SIZE);
            final int wanted = (int) Math.max(MIN_IBF_SIZE, 2 * estimate);
            if (wanted >= MAX_IBF_SIZE) {
                return MAX_IBF_SIZE;
            }
            // Rounds up to a power of two. An estimate of 48 wants 96, and highestOneBit(95) = 64
            // doubles to 128. A want of 64 stays 64 because highestOneBit(63) = 32. An estimate of
            // 0 gives the minimum of 8.
            return Integer.highestOneBit(wanted - 1) << 1;
        }

        @Override
        public ByteBuffer serialize(final ProtocolVersion version) {
            final ByteArrayDataOutput out = ByteStreams.newDataOutput();
            // The same layout that unmarshal reads: tag, stratum count, then each stratum.
            out.writeByte(ESTIMATED_SIZE);
            out.writeInt(strata.size());
            for (final IBF ibf : strata) {
                version.IBF_SERIALIZER.serializeIBF(new IBFBucketSource(ibf), out);
            }
            return ByteBuffer.wrap(out.toByteArray());
        }
    }
}
