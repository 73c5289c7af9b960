/*
 * Judges capacity by the cache's own size rather than by counting puts and removes, so its
 * callbacks are empty and it needs the cache reference.
 */
package com.amazon.gallery.foundation.utils.collections;

/**
 * Trims a cache down to a number of entries, once: {@link MultipleCapacityThresholdLRUCache#trimToCapacity}
 * with it evicts the least recently used entries until no more than that number remain.
 */
public class ForcedEvictCapacityPolicy<K, V> implements CapacityPolicy<K, V> {

    private final MultipleCapacityThresholdLRUCache<K, V> cache;
    private final int targetSize;

    public ForcedEvictCapacityPolicy(MultipleCapacityThresholdLRUCache<K, V> cache, int targetSize) {
        this.cache = cache;
        this.targetSize = targetSize;
    }

    @Override
    public void onPut(V value) {
    }

    @Override
    public void onRemove(V value) {
    }

    @Override
    public boolean isCapacityExceeded() {
        // Both checks use the same threshold: with targetSize 10, eleven entries start a trim and
        // the trim stops at ten.
        return cache.size() > targetSize;
    }

    @Override
    public boolean hasEnoughCapacity() {
        return cache.size() <= targetSize;
    }

    @Override
    public void checkInconsistency(int size) {
    }
}
