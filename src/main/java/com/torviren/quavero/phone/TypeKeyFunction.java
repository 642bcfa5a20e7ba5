/*
 * Grouping key function that returns an entry's call type. apply casts its argument to TimedEntry,
 * so any other object throws ClassCastException.
 */
package com.torviren.quavero.phone;

import com.torviren.quavero.util.KeyFunction;

final class TypeKeyFunction extends KeyFunction {

    @Override
    public Object apply(Object entry) {
        return getTypeKey((TimedEntry) entry);
    }

    public Integer getTypeKey(TimedEntry entry) {
        return entry.type;
    }
}
