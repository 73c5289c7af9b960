/*
 * The three eviction levels, declared in order from keeping images to dropping them entirely.
 */
package com.amazon.avod.graphics;

/**
 * How far images are dropped when a cache is evicted: BaseCachePolicy.evictAll() keeps them for
 * KEEP_IN_MEMORY, sends them to SicsImageState.Downloaded for EVICT_TO_DISK and to
 * SicsImageState.NotLoaded for EVICT_TO_NETWORK.
 */
public enum EvictionLevel {
    KEEP_IN_MEMORY,
    EVICT_TO_DISK,
    EVICT_TO_NETWORK
}
