package com.amazon.avod.graphics.util;

import com.amazon.avod.graphics.EvictionLevel;
import com.amazon.avod.graphics.SicsCallback;
import com.amazon.avod.graphics.cache.errorhandlers.SicsErrorHandler;
import com.amazon.avod.graphics.cache.policy.DrawableCachePolicy;
import com.amazon.sics.ISicsCache;
import com.amazon.sics.ISicsObserver;
import com.amazon.sics.SicsError;

/**
 * A factory creating instances of SicsErrorHandler.
 */
public final class SicsUtils$1 implements SicsErrorHandler.Factory {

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
