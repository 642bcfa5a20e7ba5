/*
 * A cached value paired with a check for whether it has gone out of date.
 */
package com.torviren.quavero.util;

public interface CacheEntry<V> {
    V getValue();

    boolean isStale();
}
