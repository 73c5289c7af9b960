/*
 * Adds per-image reference counts on top of BaseCachePolicy's batched transactions. resolveChanges
 * in the base class calls the two overridden hooks once per identifier, and they raise or lower
 * counts in the SicsImageReferenceManager map. An image is requested only when its count rises to
 * 1 and moved down to Downloaded only when it falls to 0. clearMemory, which runs after evictAll,
 * resets all counts.
 */
package com.amazon.avod.graphics.cache.policy;

import com.amazon.avod.graphics.SicsImageReferenceManager;
import com.amazon.avod.graphics.cache.config.SicsCacheConfig;
import com.amazon.avod.graphics.util.SicsUtils;
import com.amazon.avod.util.DLog;
import com.amazon.sics.IFileIdentifier;
import com.amazon.sics.ISicsCache;
import com.amazon.sics.SicsException;
import com.amazon.sics.SicsImageState;
import com.google.common.base.Preconditions;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * A cache policy that transparently provides reference counting of images as they are 
 * requested and evicted.
 * 
 */
public abstract class BaseRefCountedCachePolicy extends BaseCachePolicy {
    protected final SicsImageReferenceManager mRefManager;

    /**
     * Creates a standard base reference counted cache policy.
     * 
     * @param cache the cache to use in the policy
     * @param config the configuration for the new cache
     */
    public BaseRefCountedCachePolicy(final ISicsCache cache, final SicsCacheConfig config) {
        // The available size comes from the SICS cache's own config, not from SicsCacheConfig, and
        // the base constructor rejects values of zero or less.
        this(cache, config, new SicsImageReferenceManager(cache), cache.getConfig().getACacheSize());
    }

    private BaseRefCountedCachePolicy(final ISicsCache cache, final SicsCacheConfig config, final SicsImageReferenceManager refManager, final int defaultAvailCacheSize) {
        super(cache, config, defaultAvailCacheSize);
        mRefManager = Preconditions.checkNotNull(refManager);
    }

    @Override
    protected void clearMemory() {
        // Resets every count, so the next load of any image after evictAll starts again at 1 and
        // requests it.
        mRefManager.mRefCounter.clear();
    }

    @Override
    protected final void loadOneInsideTransaction(final IFileIdentifier image, final long requestedPriority) throws SicsException {
        final SicsImageReferenceManager refManager = mRefManager;
        if (image == null) {
            DLog.warn("failure loading image to memory: null id");
        } else if (refManager.mRefCounter.get(image) == null) {
            // First request ever seen for this image: its count starts at 1 and a load is issued.
            refManager.mRefCounter.put(image, new AtomicInteger(1));
            SicsUtils.requestAvailable(refManager.mCache, image, requestedPriority);
        } else if (refManager.mRefCounter.get(image).incrementAndGet() == 1) {
            // first reference again after being released
            SicsUtils.requestAvailable(refManager.mCache, image, requestedPriority);
        }
    }

    @Override
    protected final void evictOneToDiskInsideTransaction(final IFileIdentifier image) throws SicsException {
        final SicsImageReferenceManager refManager = mRefManager;
        if (image == null) {
            DLog.warn("failure evicting image to disk: null id");
        } else if (refManager.mRefCounter.get(image) != null
                && refManager.mRefCounter.get(image).intValue() != 0) {
            // only evict once the last reference is released
            if (refManager.mRefCounter.get(image).decrementAndGet() == 0) {
                final ISicsCache cache = refManager.mCache;
                Preconditions.checkNotNull(cache);
                if (image != null) {
                    cache.get(image).requestImageState(SicsImageState.Downloaded);
                }
            }
        } else {
            // An absent or zero count is left untouched, so an extra eviction never drives a count
            // below zero.
            DLog.warnf("attempting to evict an image without any references: %s", image);
        }
    }

}
