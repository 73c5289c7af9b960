/*
 * Keeps one IBF per stratum, the stratum picked for each key by the config, and grows the list
 * lazily as keys arrive. extractStrata exposes each stratum's buckets to a sink without copying
 * them. Equality and hashing treat trailing empty strata as absent, so an estimator that never
 * reached a stratum equals one whose IBF there is empty.
 */
package com.amazon.adrive.setrec.ibf;

import com.amazon.adrive.setrec.DifferentialSet;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Estimator that computes set differences using successively undersampled IBFs
 * These IBFs are similar to Bloom filters, but support deletion and element
 * enumeration
 */
public final class StrataEstimator implements DifferentialSet<StrataEstimator> {

    final IBFConfig config;
    final ArrayList<IBF> ibfs;

    /* Used to create the empty estimator */
    public StrataEstimator(final IBFConfig config) {
        this(config, new ArrayList<IBF>());
    }

    private StrataEstimator(final IBFConfig config, final ArrayList<IBF> ibfs) {
        this.config = config;
        this.ibfs = ibfs;
    }

    public IBFConfig getIBFConfig() {
        return config;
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
        final int stratum = config.getStratumFor(key);
        // Fills in every stratum up to the key's one, not just that one. Example: stratum 3 on an
        // empty list adds four 11-bucket IBFs, for indexes 0 to 3.
        while (ibfs.size() <= stratum) {
            ibfs.add(new IBF(config, 11));
        }
        final IBF ibf = ibfs.get(stratum);
        ibf.update(key, increment);
    }

    public Collection<IBF.BucketSource> extractStrata() {
        final ArrayList<IBF.BucketSource> result = new ArrayList<IBF.BucketSource>(ibfs.size());
        for (final IBF ibf : ibfs) {
            // Exposes the buckets of one stratum as a bucket source
            result.add(new IBF.BucketSource() {
                @Override
                public int getBucketCount() {
                    return ibf.buckets.length;
                }

                @Override
                public void emitTo(final IBF.BucketSink sink) {
                    for (final IBF.Bucket b : ibf.buckets) {
                        // ByteBuffer.wrap shares the bucket's own arrays rather than copying them,
                        // so the buffers show the live sums and any write through them changes
                        // this estimator.
                        sink.emitBucket(b.count, ByteBuffer.wrap(b.keySum), ByteBuffer.wrap(b.checkSum));
                    }
                }
            });
        }
        return result;
    }

    @Override
    public StrataEstimator clone() {
        final ArrayList<IBF> newIbfs = new ArrayList<IBF>(ibfs.size());
        for (final IBF ibf : ibfs) {
            newIbfs.add(ibf.clone());
        }
        return new StrataEstimator(config, newIbfs);
    }

    @Override
    public String toString() {
        return "StrataEstimator ibfs=" + ibfs.toString();
    }

    @Override
    public boolean equals(final Object o) {
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final StrataEstimator cd = (StrataEstimator) o;
        if (config != cd.config) {
            return false;
        }
        // Strata present in both lists must match bucket for bucket.
        final int minCommonSize = Math.min(ibfs.size(), cd.ibfs.size());
        int modFrom = 0;
        for (modFrom = 0; modFrom < minCommonSize; ++modFrom) {
            if (!ibfs.get(modFrom).equals(cd.ibfs.get(modFrom))) {
                return false;
            }
        }
        // Strata found in only the longer list must all be empty. Example: sizes 2 and 4 pass only
        // if strata 2 and 3 of the longer list are empty.
        final List<IBF> extra = ibfs.size() > minCommonSize ? ibfs : cd.ibfs;
        for (int i = modFrom; i < extra.size(); ++i) {
            if (!extra.get(i).isEmpty()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        int end = ibfs.size();
        // Trailing empty IBFs are dropped before hashing, so two estimators that equals accepts
        // also get the same hash.
        while (end > 0 && ibfs.get(end - 1).isEmpty()) {
            --end;
        }
        return config.hashCode() ^ ibfs.subList(0, end).hashCode();
    }

}
