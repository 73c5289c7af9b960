package com.amazon.avod.graphics.util;

import com.amazon.avod.graphics.EvictionLevel;
import com.amazon.avod.graphics.SicsCallback;
import com.amazon.avod.graphics.cache.errorhandlers.SicsErrorHandler;
import com.amazon.avod.graphics.cache.policy.DrawableCachePolicy;
import com.amazon.sics.IFileIdentifier;
import com.amazon.sics.ISicsCache;
import com.amazon.sics.ISicsImage;
import com.amazon.sics.ISicsObserver;
import com.amazon.sics.SicsError;
import com.amazon.sics.SicsException;
import com.amazon.sics.SicsImageState;

/**
 * Static utility functions for working with SICS.
 */
public final class SicsUtils {

    /**
     * Request the {@code SicsImageState.Available} state and priority for the
     * given {@code IFileIdentifier}.
     * @param sicsCache the cache used to request images
     * @param fileId the id being requested
     * @param priority the priority to use when requested the image
     * @throws SicsException
     */
    public static void requestAvailable(final ISicsCache sicsCache, final IFileIdentifier fileId,
            final long priority) throws SicsException {
        // A null id is a no-op rather than an error.
        if (null != fileId) {
            final ISicsImage sicsImage = sicsCache.get(fileId);
            // The state is requested before the priority. If requestImageState throws, the
            // SicsException reaches the caller and the priority is left unchanged.
            sicsImage.requestImageState(SicsImageState.Available);
            sicsImage.requestPriority(priority);
        }
    }

    /**
     * A factory creating instances of SicsErrorHandler.
     */
    public static final class DefaultSicsErrorHandlerFactory implements SicsErrorHandler.Factory {

        @Override
        public final ISicsObserver createErrorHandler(final ISicsCache cache,
                final DrawableCachePolicy policy) {
            // The callback typed on SicsError pushes everything in the policy down to EVICT_TO_DISK.
            // The one typed on ISicsCache makes the policy resolve its changes. Both act on the policy
            // passed in here.
            return new SicsErrorHandler(cache, new SicsCallback<SicsError>() {
                @Override
                public final void perform() {
                    policy.evictAll(EvictionLevel.EVICT_TO_DISK);
                }
            }, new SicsCallback<ISicsCache>() {
                @Override
                public final void perform() {
                    policy.resolveChanges(true);
                }
            });
        }
    }
}
