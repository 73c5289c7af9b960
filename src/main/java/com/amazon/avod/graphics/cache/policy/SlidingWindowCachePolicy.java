package com.amazon.avod.graphics.cache.policy;

import com.amazon.avod.graphics.cache.config.SicsCacheConfig;
import com.amazon.avod.graphics.util.IntegerRange;
import com.amazon.sics.IFileIdentifier;
import com.amazon.sics.ISicsCache;
import com.google.common.base.Preconditions;

import java.util.List;

/**
 * A more advanced {@link BaseCachePolicy} that maintains a sliding window of images in memory.
 *
 */
public final class SlidingWindowCachePolicy extends BaseRefCountedCachePolicy {
    protected ImageAdapter mAdapter;
    protected final IntegerRange mLastRequest;
    protected final IntegerRange mRangeInMemory;

    /**
     * Creates a new {@link SlidingWindowCachePolicy}.
     * 
     * @param cache the cache to manage
     * @param config the configuration for how the cache should be managed
     */
    public SlidingWindowCachePolicy(final ISicsCache cache, final SicsCacheConfig config) {
        super(cache, config);
        mLastRequest = new IntegerRange();
        mRangeInMemory = new IntegerRange();
    }

    /**
     * Sets the adapter to back the cache requests with
     * @param adapter the adapter to back the cache requests with
     */
    public void setAdapter(final ImageAdapter adapter) {
        // Until an adapter is set, isReady() is false and refreshCache only records the request.
        mAdapter = Preconditions.checkNotNull(adapter);
    }

    /** Adapter for this cache policy. */
    public interface ImageAdapter {
        /**
         * Gets the current count of images in the cache assets.
         * 
         * @return the current count of images in the cache assets
         */
        int getCount();

        /**
         * Gets the maximum valid position that the images could be loaded at.
         * 
         * @return the maximum valid position that the images could be loaded at
         */
        int getMaxValidPosition();

        /**
         * Gets the file identifier for the image a the specified position.
         * 
         * @param position the position of the file to get the identifier for
         * @return the file identifier at the position in the cache
         */
        IFileIdentifier getIdentifier(int position);
    }

    @Override
    public boolean isReady() {
        return super.isReady() && mAdapter != null;
    }

    @Override
    protected void clearMemory() {
        super.clearMemory();
        mRangeInMemory.clear();
        mLastRequest.clear();
    }

    /**
     * Refreshes the contents of the cache, loading the window of images between
     * the specified start and end positions.
     * @param first the relatively lowest position in the cache assets
     * @param last the relatively highest position in the cache assets
     */
    public void refreshCache(final int first, final int last) {
        // Recorded before the readiness check, so the last requested range is kept even when
        // nothing is loaded.
        mLastRequest.set(first, last);
        if (!isReady()) {
            return;
        }
        if (mAdapter.getCount() != 0 && last >= first) {
            // spread the spare cache capacity evenly before and after the visible range
            int preloadCount = 0;
            if (mAllowPreloading) {
                final int upcomingBatchSize = last - first + 1;
                // Splits the spare capacity before and after the visible rows. For a cache of 20
                // and rows 10 to 14 (5 rows), 15 are spare, so 7 go before. That gives begin 3 and
                // end min(maxValid, 22).
                preloadCount = (mAvailableCacheSize - upcomingBatchSize) / 2;
            }
            final int begin = Math.max(0, first - preloadCount);
            final int end;
            // no upper bound if you're not preloading
            if (mAllowPreloading) {
                end = Math.min(mAdapter.getMaxValidPosition(), (begin + mAvailableCacheSize) - 1);
            } else {
                // Without preloading the window is exactly first..last and is not clamped to
                // getMaxValidPosition().
                end = last;
            }
            // An unchanged window queues and resolves nothing.
            if (mRangeInMemory.mBegin != begin || mRangeInMemory.mEnd != end) {
                // the very first time we render the list we will have no items, so we'll have
                // to manually fill them in to memory instead of manipulating the transitions from
                // some prior state.
                if (mRangeInMemory.mEnd - mRangeInMemory.mBegin + 1 == 0) {
                    mRangeInMemory.set(begin, end);
                    final int newFirst = mRangeInMemory.mBegin;
                    final int newLast = mRangeInMemory.mEnd;
                    mToEvict.clear();
                    mToLoad.clear();
                    updateCacheRefreshList(newFirst, newLast, mToLoad);
                    resolveChanges(true);
                } else {
                    mToEvict.clear();
                    mToLoad.clear();
                    final int oldFirst = mRangeInMemory.mBegin;
                    final int oldLast = mRangeInMemory.mEnd;
                    // no overlap between new range of images and in memory, then just unload the
                    // old one and load the entire new range
                    if (end < oldFirst || begin > oldLast) {
                        updateCacheRefreshList(oldFirst, oldLast, mToEvict);
                        updateCacheRefreshList(begin, end, mToLoad);
                    } else {
                        // otherwise, we can compute the amount that we need to load and the amount that
                        // we need to evict
                        if (begin < oldFirst) {
                            updateCacheRefreshList(begin, oldFirst - 1, mToLoad);
                        }
                        if (begin > oldFirst) {
                            updateCacheRefreshList(oldFirst, begin - 1, mToEvict);
                        }
                        if (end > oldLast) {
                            updateCacheRefreshList(oldLast + 1, end, mToLoad);
                        }
                        if (end < oldLast) {
                            updateCacheRefreshList(end + 1, oldLast, mToEvict);
                        }
                    }
                    // The move counts as forward if either edge moved up. A window that only
                    // shrinks or moves down resolves backward.
                    final boolean isJourneyingForward = (begin > oldFirst || end > oldLast);
                    resolveChanges(isJourneyingForward);
                    // Set only after resolveChanges, so the old bounds drive this round's diff.
                    mRangeInMemory.set(begin, end);
                }
            }
        }
    }

    /**
     * Both bounds are inclusive, so start greater than end adds nothing. Null identifiers are
     * skipped.
     */
    private void updateCacheRefreshList(final int start, final int end, final List<IFileIdentifier> list) {
        for (int i = start; i <= end; ++i) {
            final IFileIdentifier image = mAdapter.getIdentifier(i);
            if (image != null) {
                list.add(image);
            }
        }
    }
}
