/*
 * Holds a public Guava Bloom filter of download ids, hashed through their JSON form, which other
 * code adds to and tests.
 */
package com.amazon.gallery.framework.network;

import com.amazon.gallery.framework.network.download.CustomDownloadId;
import com.google.common.base.Charsets;
import com.google.common.hash.BloomFilter;
import com.google.common.hash.Funnel;
import com.google.common.hash.PrimitiveSink;

/**
 * Remembers the downloads that failed, which the download-complete callback hands over for retry.
 */
public class DownloadManagerRetryWatchdog {
    private static final Funnel<CustomDownloadId> FUNNEL = new Funnel<CustomDownloadId>() {
        @Override
        public void funnel(CustomDownloadId from, PrimitiveSink into) {
            into.putString(from.toJSON(), Charsets.UTF_8);
        }
    };

    /**
     * Sized for about 1000 ids at Guava's default false-positive rate. mightContain can report an
     * id that was never added but never misses one that was, and entries cannot be removed.
     */
    public final BloomFilter<CustomDownloadId> bloomFilter = BloomFilter.create(FUNNEL, 1000);
}
