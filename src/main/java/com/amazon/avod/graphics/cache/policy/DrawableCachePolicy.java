package com.amazon.avod.graphics.cache.policy;

import com.amazon.avod.graphics.EvictionLevel;

/**
 * Interface for cache policies that are responsible for managing the caching of drawable images.
 *
 */
public interface DrawableCachePolicy {

    /**
     * Called when we are ready to resolve the pending load and eviction requests
     * that were collected while updating the cache.
     * 
     * @param journeyingForward whether or not we are journeying forward in the image assets
     */
    void resolveChanges(final boolean journeyingForward);
    
    /**
     * Evicts all loaded images from memory based on the specified eviction level
     * @param level the level of eviction defining the state that the images
     *  will be evicted to
     */
    void evictAll(final EvictionLevel level);

}
