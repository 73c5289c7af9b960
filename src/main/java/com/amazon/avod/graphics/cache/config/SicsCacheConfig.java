/*
 * Holds the settings a cache owner chooses for one SICS cache: name, available size, maximum image
 * height and width, eviction levels for hide and destroy, threading model, bitmap mode, image file
 * path and the factory that builds its error handler. The public constructor forwards its
 * arguments to a private constructor that stores every value in a field. The nested Builder keeps
 * the same settings in public mutable fields, preset with defaults. BaseCachePolicy reads
 * mErrorHandlerFactory when it is constructed and mHideEvictionLevel when it is deactivated.
 */
package com.amazon.avod.graphics.cache.config;

import com.amazon.avod.graphics.EvictionLevel;
import com.amazon.avod.graphics.cache.errorhandlers.SicsErrorHandler;
import com.amazon.avod.graphics.util.SicsUtils;
import com.amazon.sics.ISicsThreadingModel;

/**
 * Defines various configuration options for SICS caches that are created by the owner of the cache.
 *
 */
public final class SicsCacheConfig {

    private final String mCacheName;
    /**
     * Stored as given; no range check happens here.
     */
    private final int mAvailableCacheSize;
    private final int mMaxImageWidth;
    private final int mMaxImageHeight;
    /**
     * Define what happens to items in the cache when it is hidden.
     */
    public EvictionLevel mHideEvictionLevel;
    /**
     * Not final, unlike most of its siblings, so it is assigned only in the constructor.
     */
    private EvictionLevel mDestroyEvictionLevel;
    private final ISicsThreadingModel mThreadingModel;
    private final boolean mIsBitmapModeEnabled;
    private final String mImageCacheFilepath;
    /**
     * BaseCachePolicy calls createErrorHandler on this factory in its constructor, so a null here
     * fails as soon as a policy is built from this config.
     */
    public final SicsErrorHandler.Factory mErrorHandlerFactory;

    /**
     * Accessor constructor; the trailing byte argument is ignored.
     */
    public SicsCacheConfig(final String cacheName,
                           final int availableCacheSize,
                           final int maxImageHeight,
                           final int maxImageWidth,
                           final EvictionLevel hideEvictionLevel,
                           final EvictionLevel destroyEvictionLevel,
                           final ISicsThreadingModel threadingModel,
                           final boolean isBitmapModeEnabled,
                           final String imageCacheFilepath,
                           final SicsErrorHandler.Factory errorHandlerFactory,
                           final byte unused) {
        // Height comes before width in both constructors, the reverse of the field order, so
        // callers must pass the values in that order.
        this(cacheName, availableCacheSize, maxImageHeight, maxImageWidth, hideEvictionLevel, destroyEvictionLevel,
                threadingModel, isBitmapModeEnabled, imageCacheFilepath, errorHandlerFactory);
    }
    
    private SicsCacheConfig(final String cacheName,
                            final int availableCacheSize,
                            final int maxImageHeight,
                            final int maxImageWidth,
                            final EvictionLevel hideEvictionLevel,
                            final EvictionLevel destroyEvictionLevel,
                            final ISicsThreadingModel threadingModel,
                            final boolean isBitmapModeEnabled,
                            final String imageCacheFilepath,
                            final SicsErrorHandler.Factory errorHandlerFactory) {
        mCacheName = cacheName;
        mAvailableCacheSize = availableCacheSize;
        mMaxImageHeight = maxImageHeight;
        mMaxImageWidth = maxImageWidth;
        mHideEvictionLevel = hideEvictionLevel;
        mDestroyEvictionLevel = destroyEvictionLevel;
        mThreadingModel = threadingModel;
        mIsBitmapModeEnabled = isBitmapModeEnabled;
        mImageCacheFilepath = imageCacheFilepath;
        mErrorHandlerFactory = errorHandlerFactory;
    }
    
    /**
     * Builder for {@link SicsCacheConfig}
     */
    public static final class Builder {
        public String mCacheName;
        public int mAvailableCacheSize;
        public int mMaxImageWidth;
        public int mMaxImageHeight;
        /**
         * With EVICT_TO_NETWORK, BaseCachePolicy.evictAll trims images to
         * SicsImageState.NotLoaded; any other level except KEEP_IN_MEMORY trims to Downloaded.
         */
        public EvictionLevel mHideEvictionLevel = EvictionLevel.EVICT_TO_NETWORK;
        public EvictionLevel mDestroyEvictionLevel = EvictionLevel.EVICT_TO_NETWORK;
        public ISicsThreadingModel mThreadingModel = null;
        public boolean mIsBitmapModeEnabled = false;
        public String mImageCacheFilepath = null;
        public SicsErrorHandler.Factory mErrorHandlerFactory;

        /** Accessor constructor; the byte argument is ignored. */
        public Builder(final byte unused) {
            // Delegating to the private constructor ensures the default error handler factory is
            // installed even on this path.
            this();
        }

        /** Default constructor */
        private Builder() {
            // Gives every builder a non-null factory unless a caller later overwrites the public
            // field.
            mErrorHandlerFactory = new SicsUtils.DefaultSicsErrorHandlerFactory();
        }
    }

}
