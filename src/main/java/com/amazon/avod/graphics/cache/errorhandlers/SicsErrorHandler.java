package com.amazon.avod.graphics.cache.errorhandlers;

import com.amazon.avod.graphics.SicsCallback;
import com.amazon.avod.graphics.cache.policy.DrawableCachePolicy;
import com.amazon.avod.graphics.internal.cache.policy.SicsRetryPolicy;
import com.amazon.avod.util.DLog;
import com.amazon.sics.IFileIdentifier;
import com.amazon.sics.ISicsCache;
import com.amazon.sics.ISicsImage;
import com.amazon.sics.ISicsObserver;
import com.amazon.sics.SicsError;

import java.util.concurrent.CountDownLatch;

/**
 * The error handler that is installed on all caches
 * to intercept error notifications and handle them 
 * accordingly.
 *
 */
public final class SicsErrorHandler implements ISicsObserver {
    
    /**
     * Factory for creating an {@link ISicsObserver} instance
     * for a {@link DrawableCachePolicy} and a SICS cache.
     * 
     */
    public interface Factory {
        public ISicsObserver createErrorHandler(final ISicsCache s, final DrawableCachePolicy c);
    }
    
    private final SicsRetryPolicy mRetryPolicy = new SicsRetryPolicy();
    private final String mCacheName;
    private final SicsCallback<SicsError> mCacheOverflowCallback;
    private final SicsCallback<ISicsCache> mCacheReadyCallback;
    private final ISicsCache mCache;
    
    /**
     * Creates a new {@link SicsErrorHandler} for the specified
     * images cache
     * 
     * @param cache the cache that error handler is handling
     * @param cacheOverflowCallback the callback to call when a
     *  cache overflow occurs 
     * @param cacheReadyCallback the callback to call when the SICS
     *  cache is ready
     */
    public SicsErrorHandler(final ISicsCache cache, final SicsCallback<SicsError> cacheOverflowCallback, final SicsCallback<ISicsCache> cacheReadyCallback) {
        mCache = cache;
        // The cache must not be null. Its name is read once here and reused in the cache-specific
        // log lines.
        mCacheName = mCache.getConfig().getName();
        mCacheOverflowCallback = cacheOverflowCallback;
        mCacheReadyCallback = cacheReadyCallback;
    }

    @Override
    public void onSicsError(final ISicsImage image, final SicsError error) {
        switch (error.getErrorType()) {
            case DownloadError:
                DLog.warnf("SICS error: failed to download image: cache=%s, image=%s", mCacheName, image);
                // A failed download and a failed file open are handled the same way and handed to
                // the retry policy.
                mRetryPolicy.retryImageRequest(mCache, image);
                break;
            case OpenFileError:
                DLog.warnf("SICS error: failed to open file: cache=%s, image=%s", mCacheName, image);
                mRetryPolicy.retryImageRequest(mCache, image);
                break;
            case CacheOverflowError:
                DLog.warnf("SICS cache overflow, evicting all images from memory: cache=%s", mCacheName);
                // An overflow is not retried. The callback decides what gets evicted.
                mCacheOverflowCallback.perform();
                break;
            default:
                // Any other error type is only logged, without the cache name.
                DLog.warnf("SICS error: %s: image: %s", error, image);
                break;
        }
    }

    @Override
    public void onSicsImageChanged(ISicsImage image) {
        // reset the retry budget for this image
        final IFileIdentifier fileIdentifier = image.getFileIdentifier();
        // Each change puts a fresh latch of count 3 for this identifier, replacing whatever it
        // held before.
        mRetryPolicy.mRetryCounter.put(fileIdentifier, new CountDownLatch(3));
    }

    @Override
    public void onSicsReady() {
        mCacheReadyCallback.perform();
    }
    
}
