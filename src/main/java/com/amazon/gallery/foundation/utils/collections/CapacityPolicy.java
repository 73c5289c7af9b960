/*
 * A policy's callbacks keep its own counts in step with the cache. The two capacity checks act as
 * a start threshold and a stop threshold, which may differ so that a trim frees more than the
 * excess.
 */
package com.amazon.gallery.foundation.utils.collections;

/**
 * One capacity limit of a {@link MultipleCapacityThresholdLRUCache}: it counts what the cache holds
 * and says when the cache must be trimmed.
 */
public interface CapacityPolicy<K, V> {

    void onPut(V value);

    void onRemove(V value);

    /** True when the cache holds more than this policy allows, so trimming starts. */
    boolean isCapacityExceeded();

    /** True when trimming may stop. */
    boolean hasEnoughCapacity();

    /** Called after a trim with the number of entries the cache holds. */
    void checkInconsistency(int size);
}
