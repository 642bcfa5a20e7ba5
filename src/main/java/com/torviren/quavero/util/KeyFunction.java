package com.torviren.quavero.util;

/**
 * Gives the key an item is grouped under by {@link ListGrouper}.
 */
public abstract class KeyFunction<T, K> {
    public abstract K apply(T item);
}
