package com.torviren.quavero.phone;

import com.torviren.quavero.util.KeyFunction;

/**
 * Groups by call type. CallCountCursorBuilder reads only types 1 and 2.
 */
final class TypeKeyFunction extends KeyFunction {

    @Override
    public Object apply(Object arg0) {
        return getTypeKey((TimedEntry) arg0);
    }

    public Integer getTypeKey(TimedEntry entry) {
        return entry.type;
    }
}
