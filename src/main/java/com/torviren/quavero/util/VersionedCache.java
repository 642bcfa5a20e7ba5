/*
 * LRU cache whose values are stored as VersionedEntry objects that all share one AtomicInteger
 * counter. Each entry records the counter when it is wrapped, and isStale reports whether the
 * counter has moved since.
 */
package com.torviren.quavero.util;

import java.util.concurrent.atomic.AtomicInteger;

public class VersionedCache<K, V> {
    private android.support.v4.util.LruCache<K, CacheEntry<V>> delegate;
    private final AtomicInteger version;

    private VersionedCache(android.support.v4.util.LruCache<K, CacheEntry<V>> delegate) {
        this.delegate = delegate;
        this.version = new AtomicInteger(0);
    }

    public CacheEntry<V> getEntry(K key) {
        return delegate.get(key);
    }

    /**
     * Returns null for a missing key, and also for a stored null value.
     */
    public V getValue(K key) {
        final CacheEntry<V> e = getEntry(key);
        return e == null ? null : e.getValue();
    }

    public void put(K key, V value) {
        delegate.put(key, wrap(value));
    }

    public CacheEntry<V> wrap(V value) {
        return new VersionedEntry<V>(value, version);
    }


    /**
     * Wraps an existing LruCache of CacheEntry values; entries added through put use this cache's
     * own counter.
     */
    public static <K, V> VersionedCache<K, V> fromCache(android.support.v4.util.LruCache<K, CacheEntry<V>> cache) {
        return new VersionedCache<K, V>(cache);
    }

    public static <K, V> VersionedCache<K, V> create(int maxSize) {
        return fromCache(new android.support.v4.util.LruCache<K, CacheEntry<V>>(maxSize));
    }
}
