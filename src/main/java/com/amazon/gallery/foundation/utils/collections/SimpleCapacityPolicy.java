/*
 * Tracks the summed size and the count of a cache's values through onPut and onRemove, with
 * subclasses measuring each value in sizeOf. isCapacityExceeded and hasEnoughCapacity use two
 * thresholds. checkInconsistency flags a negative size or a count that differs from the cache's.
 * Every method is synchronized on the policy.
 */
package com.amazon.gallery.foundation.utils.collections;

import com.amazon.gallery.foundation.utils.DebugAssert;

/**
 * Limits the summed size of the values. When the limit is passed, the cache is trimmed until the
 * size is under the limit by the given share, so that trimming doesn't run on every put.
 */
public abstract class SimpleCapacityPolicy<K, V> implements CapacityPolicy<K, V> {

    private final long capacity;
    private final long trimmedCapacity;
    private long size;
    private int count;

    /**
     * @param capacity the largest summed size
     * @param trimRatio the share of the capacity that a trim frees
     */
    public SimpleCapacityPolicy(long capacity, double trimRatio) {
        this.capacity = capacity;
        // For example, capacity 100 with trimRatio 0.25 gives 75: a trim begins above 100 and ends
        // at 75 or below. The cast truncates toward zero.
        this.trimmedCapacity = (long) (capacity * (1d - trimRatio));
    }

    /** The size of one value. */
    protected abstract long sizeOf(Object obj);

    @Override
    public synchronized void onPut(V value) {
        size += sizeOf(value);
        count++;
    }

    @Override
    public synchronized void onRemove(V value) {
        // sizeOf must return the same size for a value at removal as it did at put, or size
        // drifts.
        size -= sizeOf(value);
        count--;
    }

    @Override
    public synchronized boolean isCapacityExceeded() {
        return size > capacity;
    }

    @Override
    public synchronized boolean hasEnoughCapacity() {
        return size <= trimmedCapacity;
    }

    @Override
    public synchronized void checkInconsistency(int entries) {
        if (size < 0 || count != entries) {
            DebugAssert.assertMsg("Capacity policy out of step with its cache: " + this + ", entries=" + entries);
        }
    }

    @Override
    public synchronized String toString() {
        return String.format("%s[size=%d,capacity=%d,count=%d]", getClass().getSimpleName(), size, capacity, count);
    }
}
