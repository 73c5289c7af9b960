package com.amazon.avod.graphics;

import com.amazon.sics.IFileIdentifier;
import com.amazon.sics.ISicsCache;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.Maps;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Keeps reference counts of image identifiers for a cache, so that the same
 * image requested several times is only loaded once and only evicted once
 * all of its references are released.
 *
 */
public final class SicsImageReferenceManager {

    /**
     * A plain HashMap with no locking. Counts stay in the map at zero after their last release,
     * and clear() wipes every count at once.
     */
    public final Map<IFileIdentifier, AtomicInteger> mRefCounter = Maps.newHashMap();
    public final ISicsCache mCache;
    
    /**
     * Creates a new {@link SicsImageReferenceManager}.
     * @param cache the {@link ISicsCache} to decorate for reference counting behavior.
     */
    public SicsImageReferenceManager(final ISicsCache cache) {
        mCache = Preconditions.checkNotNull(cache);
    }

    private final Predicate<IFileIdentifier> mHasReference = new Predicate<IFileIdentifier>() {
        @Override
        public boolean apply(final IFileIdentifier fileId) {
            final AtomicInteger refCount = mRefCounter.get(fileId);
            // A missing entry and a zero count both mean the image has no reference.
            return refCount != null && refCount.get() > 0;
        }
    };

}
