package com.amazon.gallery.foundation.utils.collections;

import com.amazon.gallery.foundation.utils.DebugAssert;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A cache that holds strong references to a limited number of values. Each time
 * a value is used, it is moved to the head of a queue. When the capacity of one
 * of the capacity policies is exceeded, entries are evicted, preferring entries
 * whose keys are not currently visible.
 * 
 * <p>
 * If your cached values hold resources that need to be explicitly released, override {@link #entryRemoved}.
 * 
 * <p>
 * This class is thread-safe. Perform multiple cache operations atomically by
 * synchronizing on the cache: <code>synchronized (cache) { ... }</code>
 * 
 * @param <K> the type representing a key
 * @param <V> the type representing a value
 */
public class MultipleCapacityThresholdLRUCache<K, V> {

    private final static String LOG_TAG = MultipleCapacityThresholdLRUCache.class.getPackage() + "LRUCache";

    private final LinkedHashMap<K, V> map;

    private final CapacityPolicy<K, V>[] capacityPolicyList;

    // Keys of the currently visible textures
    private final Set<K> visibleKeys;

    /* Flag to turn off and on old value replacement on put */
    private boolean replaceOldValueOnPut = true;

    private int putCount;
    private int evictionCount;
    private int hitCount;
    private int missCount;

    /**
     * @param expectedMaxEntries expected number of entries, used to size the backing collections.
     * @param capacityPolicy strategies for managing the capacity of the map entries.
     */
    public MultipleCapacityThresholdLRUCache(int expectedMaxEntries, CapacityPolicy<K, V>... capacityPolicy) {
        this.capacityPolicyList = capacityPolicy;
        // Access order is true, so iteration runs from least to most recently accessed. Every
        // map.get therefore counts as a use, and eviction starts from the first key. The capacity
        // is doubled with load factor 0.75 to avoid rehashing near expectedMaxEntries.
        this.map = new LinkedHashMap<K, V>(expectedMaxEntries * 2, 0.75f, true);
        this.visibleKeys = new LinkedHashSet<K>(expectedMaxEntries * 2, 0.75f);
    }

    /**
     * Returns the value for {@code key} if it exists in the cache. If a value
     * was returned, it is moved to the head of the queue. This returns null if
     * a value is not cached.
     */
    public final V get(K key) {
        V mapValue;
        synchronized (this) {
            mapValue = map.get(key);
            if (mapValue != null) {
                hitCount++;
                return mapValue;
            }
            missCount++;
        }

        return null;
    }

    /** Similar to #get(K key) only does not actually return the value */
    public final void touch(K key) {
        synchronized (this) {
            if (map.get(key) != null) {
                hitCount++;
            } else {
                missCount++;
            }
        }
    }

    public final void addToVisibleTextures(K key) {
        synchronized (this) {
            visibleKeys.add(key);
            // refresh the access order of the entry
            map.get(key);
        }
    }

    public final void removeFromVisibleTextures(K key) {
        synchronized (this) {
            if (visibleKeys.remove(key)) {
                // refresh the access order of the entry
                map.get(key);
            }
        }
    }

    /**
     * Caches {@code value} for {@code key}. The value is moved to the head of
     * the queue.
     * 
     * @return the previous value mapped by {@code key}.
     */
    public final V put(K key, V value) {
        V previous;
        synchronized (this) {
            // With replacement off, an existing value is returned and the put is skipped entirely,
            // with no policy calls and no trim. The nested get counts a hit or a miss.
            if (!replaceOldValueOnPut) {
                V existingValue = get(key);
                if (existingValue != null) {
                    return existingValue;
                }
            }

            putCount++;
            // Policies see the new value before the map changes. The replaced value is then
            // reported through onRemove, so policy totals net out the swap.
            for (CapacityPolicy<K, V> policy : this.capacityPolicyList) {
                policy.onPut(value);
            }
            previous = map.put(key, value);
            if (previous != null) {
                notifyPoliciesOnRemove(previous);
            }
        }

        // The callback and trimming run outside the lock, so other threads may change the cache in
        // between.
        if (previous != null) {
            entryRemoved(false, key, previous, value);
        }
        for (CapacityPolicy<K, V> policy : this.capacityPolicyList) {
            trimToCapacity(policy);
        }
        return previous;
    }

    /**
     * Remove the eldest entries until the capacity policy has enough capacity
     * again.
     *
     * @param capacityPolicy policy of the capacity.
     */
    public final void trimToCapacity(CapacityPolicy<K, V> capacityPolicy) {
        // The entry check uses isCapacityExceeded, while the loop runs until hasEnoughCapacity.
        // Eviction is one key per pass, and the lock is dropped between picking a key and removing
        // it. The loop stops when the map is empty, even if the policy is still over its limit.
        boolean exceeded = capacityPolicy.isCapacityExceeded();
        if (!exceeded) {
            return;
        }

        logState();
        K key = null;
        while (exceeded) {
            synchronized (this) {
                key = bestKeyToEvict();
                if (key == null) {
                    break;
                }
            }

            removeEntry(key);

            synchronized (this) {
                exceeded = !capacityPolicy.hasEnoughCapacity();
            }
        }
        logState();

        checkPolicyInconsistency();
    }

    /**
     * Returns the least recently used key that is not visible. If every key is visible, it returns
     * the least recently used one anyway, and null only when the map is empty.
     */
    private synchronized K bestKeyToEvict() {
        Iterator<K> iterator = map.keySet().iterator();
        K key;
        while (iterator.hasNext()) {
            key = iterator.next();
            if (visibleKeys.contains(key)) {
                continue;
            }

            return key;
        }

        K firstKey = null;
        iterator = map.keySet().iterator();
        if (iterator.hasNext()) {
            firstKey = iterator.next();
        }

        return firstKey;
    }

    private synchronized void checkPolicyInconsistency() {
        int size = size();
        for (CapacityPolicy<K, V> policy : this.capacityPolicyList) {
            policy.checkInconsistency(size);
        }
    }

    private void notifyPoliciesOnRemove(V value) {
        for (CapacityPolicy<K, V> policy : this.capacityPolicyList) {
            policy.onRemove(value);
        }
    }

    /**
     * Removes the entry for {@code key} if it exists.
     *
     * @return the previous value mapped by {@code key}.
     */
    private V removeEntry(K key) {
        V previous;
        synchronized (this) {
            previous = map.remove(key);
            if (previous != null) {
                notifyPoliciesOnRemove(previous);
                // Only removals through removeEntry count as evictions. Replacement by put does
                // not.
                evictionCount++;
            }
        }

        if (previous != null) {
            entryRemoved(true, key, previous, null);
        }

        return previous;
    }

    /**
     * Called for entries that have been evicted or replaced. This method is
     * invoked when a value is evicted to make space, or replaced by a call to
     * {@link #put}. The default implementation logs the cache state.
     *
     * <p>
     * The method is called without synchronization: other threads may access
     * the cache while this method is executing.
     *
     * @param evicted true if the entry is being removed to make space, false if
     *            the removal was caused by a {@link #put}.
     * @param newValue the new value for {@code key}, if it exists. If non-null,
     *            this removal was caused by a {@link #put}. Otherwise it was
     *            caused by an eviction.
     */
    public void entryRemoved(boolean evicted, K key, V oldValue, V newValue) {
        logState();
    }

    /**
     * Clear the cache, calling {@link #entryRemoved} on each removed entry.
     */
    public final void evictAll() {
        // The forced policy with 0 keeps the trim loop going until it reports enough capacity or
        // nothing remains to evict.
        trimToCapacity(new ForcedEvictCapacityPolicy<K, V>(this, 0));
    }

    /**
     * Returns the number of entries in the cache.
     */
    public final synchronized int size() {
        return map.size();
    }

    private void logState() {
        if (!DebugAssert.isDebugBuild) {
            return;
        }

        synchronized (this) {
            this.toString();
            for (CapacityPolicy<K, V> policy : this.capacityPolicyList) {
                policy.toString();
            }
        }
    }

    @Override
    public final synchronized String toString() {
        int accesses = hitCount + missCount;
        // Integer percentage, truncated: 2 hits out of 3 accesses gives 66. With no accesses it
        // gives 0, which avoids dividing by zero.
        int hitPercent = accesses != 0 ? (100 * hitCount / accesses) : 0;
        return String.format("LruCache[currentSize=%d,hits=%d,misses=%d,hitRate=%d%%]", map.size(), hitCount, missCount,
                hitPercent);
    }
}
