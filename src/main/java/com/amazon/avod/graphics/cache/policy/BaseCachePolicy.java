package com.amazon.avod.graphics.cache.policy;

import com.amazon.avod.graphics.EvictionLevel;
import com.amazon.avod.graphics.cache.config.SicsCacheConfig;
import com.amazon.avod.util.DLog;
import com.amazon.sics.IFileIdentifier;
import com.amazon.sics.ISicsCache;
import com.amazon.sics.ISicsObserver;
import com.amazon.sics.SicsException;
import com.amazon.sics.SicsImageState;
import com.amazon.sics.SicsNotReadyException;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Cache policies manage what images are rendered in memory and what images are de-referenced.
 *
 */
public abstract class BaseCachePolicy implements DrawableCachePolicy {

    protected final ISicsCache mCache;
    protected final ISicsObserver mSicsErrorHandler;
    protected final SicsCacheConfig mConfig;
    protected final int mAvailableCacheSize;
    protected boolean mAllowPreloading;
    protected long mNextScrollPriority;
    protected long mNextScrollBackwardPriority;
    protected final List<IFileIdentifier> mToEvict;
    protected final List<IFileIdentifier> mToLoad;
    
    private final AtomicBoolean mIsActivated;

    protected BaseCachePolicy(final ISicsCache cache, final SicsCacheConfig config, final int availableCacheSize) {
        mAllowPreloading = true;
        mNextScrollPriority = 0;
        // Forward priorities count down from 0 (-1, -2, ...) and backward ones count up from 1 (2,
        // 3, ...). The two sequences never produce the same value.
        mNextScrollBackwardPriority = 1;
        mIsActivated = new AtomicBoolean(false);
        
        // Initialize the various components involved in the caching set up
        mCache = Preconditions.checkNotNull(cache);
        mConfig = Preconditions.checkNotNull(config);
        // Zero or a negative size throws IllegalArgumentException before any list is allocated.
        Preconditions.checkArgument(availableCacheSize > 0, "Need a cache that can hold at least one item");
        mAvailableCacheSize = availableCacheSize;
        mToEvict = Lists.newArrayListWithCapacity(mAvailableCacheSize);
        mToLoad = Lists.newArrayListWithCapacity(mAvailableCacheSize);
        // This runs last, so the factory receives this policy with its own fields set. Subclass
        // fields are still unassigned at this point.
        mSicsErrorHandler = mConfig.mErrorHandlerFactory.createErrorHandler(cache, this);
    }
    
    /**
     * Whether the underlying cache is ready.
     * 
     * @return true if the cache is ready
     */
    public boolean isReady() {
        return mCache.isReady();
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public final void evictAll(final EvictionLevel level) {
        // KEEP_IN_MEMORY leaves both the cache and the tracked state untouched, including the
        // pending lists.
        if (level == EvictionLevel.KEEP_IN_MEMORY) {
            // Do nothing, you're telling us to keep the images loaded, no problem
        } else {
            final ISicsCache cache = mCache;
            try {
                if (EvictionLevel.KEEP_IN_MEMORY != level) {
                    // EVICT_TO_NETWORK drops images to NotLoaded. Every other level keeps them as
                    // Downloaded.
                    cache.evictAllAvailableAndTrim(level == EvictionLevel.EVICT_TO_NETWORK ? SicsImageState.NotLoaded
                            : SicsImageState.Downloaded);
                }
            } catch (final SicsNotReadyException e) {
                DLog.exception(e, "unable to flush cache from memory");
            }
            // Runs even when the cache was not ready and nothing was evicted, so tracked state is
            // reset either way.
            clearMemory();
        }
    }
    
    /**
     * Clears any in-memory values that track the state of assets.
     */
    protected void clearMemory() {
        mToLoad.clear();
        mToEvict.clear();
    }
    
    /**
     * Called when the UI is to be drawn, registering the SICS error handler with the cache.
     * This method may be called multiple times as the UI is drawn.
     */
    public final void activate() {
        // getAndSet makes repeated calls register the observer only once.
        if (!mIsActivated.getAndSet(true)) {
            mCache.registerObserver(mSicsErrorHandler);
        }
    }

    /**
     * Called when the UI is to be hidden, deregistering the cache's error handler and
     * evicting entries from memory according to the configured hide eviction level.
     */
    public final void deactivate() {
        if (mIsActivated.getAndSet(false)) {
            mCache.deregisterObserver(mSicsErrorHandler);
        }
        // Runs on every call, even when the policy was not active.
        evictAll(mConfig.mHideEvictionLevel);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public final void resolveChanges(final boolean journeyingForward) {
        // If the cache is not ready, both lists keep their entries until a later call.
        if (mCache.isReady()) {
            if (!mToEvict.isEmpty() && !mToLoad.isEmpty()) {
                // if it's already here we don't need to evict it
                for (final Iterator<IFileIdentifier> i = mToLoad.iterator(); i.hasNext();) {
                    final IFileIdentifier f = i.next();
                    // An identifier queued for both eviction and loading is dropped from both
                    // lists, one occurrence each, so it stays where it is.
                    if (mToEvict.remove(f)) {
                        i.remove();
                    }
                }
            }
            if (!mToEvict.isEmpty()) {
                try {
                    // Evictions are committed before loads, so a reference-counted image is
                    // released before it is requested again.
                    mCache.startTransaction();
                    for (final IFileIdentifier image : mToEvict) {
                        if (image != null) {
                            evictOneToDiskInsideTransaction(image);
                        }
                    }
                    mCache.commitTransaction();
                } catch (final SicsException e) {
                    // A failure skips the rest of the batch and its commit. The list is still
                    // cleared below, so those requests are dropped.
                    DLog.exception(e, "failed to evict SICS image");
                }
                mToEvict.clear();
            }
            if (!mToLoad.isEmpty()) {
                try {
                    mCache.startTransaction();
                    for (final IFileIdentifier image : mToLoad) {
                        final long priority;
                        if (journeyingForward) {
                            // Counters advance even for null identifiers. For example, three
                            // forward images after a fresh start get -1, -2 and -3.
                            priority = --mNextScrollPriority;
                        } else {
                            priority = ++mNextScrollBackwardPriority;
                        }
                        if (image != null) {
                            loadOneInsideTransaction(image, priority);
                        }
                    }
                    mCache.commitTransaction();
                } catch (final SicsException e) {
                    DLog.exception(e, "failed to load SICS image");
                }
                mToLoad.clear();
            }
        }
    }
    
    /**
     * Performs the actual work of requesting an eviction to disk
     * of an item. This method will only be called within a SICS transaction.
     * 
     * @param image the file identifier of the item to evict
     * @throws SicsException if an error occurs requesting that the
     *  image be evicted
     */
    protected abstract void evictOneToDiskInsideTransaction(final IFileIdentifier image) throws SicsException;
    
    /**
     * Performs the actual work of requesting a load of an item.
     * This method will only be called within a SICS transaction.
     * 
     * @param image the file identifier of the item to load
     * @param requestedPriority the priority to request that it be loaded
     *  at
     * @throws SicsException if an error occurs requesting that the image
     *  be loaded
     */
    protected abstract void loadOneInsideTransaction(final IFileIdentifier image, final long requestedPriority) throws SicsException;

}
