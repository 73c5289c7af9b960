/*
 * Collects key-value pairs through chained put calls and hands out unmodifiable snapshots; the
 * builder stays mutable and can build again.
 */
package com.amazon.photos.utils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Builds an unmodifiable map in one expression.
 */
public class HashMapBuilder<K, V> {

    private final Map<K, V> map = new HashMap<>();

    public HashMapBuilder<K, V> put(final K key, final V value) {
        // A repeated key replaces its earlier value.
        map.put(key, value);
        return this;
    }

    public Map<K, V> build() {
        // Copying first means later puts don't show through maps already built.
        return Collections.unmodifiableMap(new HashMap<>(map));
    }
}
