/*
 * Cache entry that holds a value together with the shared counter's value at the moment it was
 * created.
 */
package com.torviren.quavero.util;

import java.util.concurrent.atomic.AtomicInteger;

class VersionedEntry<V> implements CacheEntry<V> {
    private final AtomicInteger versionCounter;
    private final int version;

    public VersionedEntry(V value, AtomicInteger versionCounter) {
        this.value = value;
        this.versionCounter = versionCounter;
        this.version = versionCounter.get();
    }
    public final V value;

    @Override
    public V getValue() {
        return value;
    }

    @Override
    public boolean isStale() {
        // Stale as soon as the shared counter differs from the recorded version.
        return version != versionCounter.get();
    }
}
