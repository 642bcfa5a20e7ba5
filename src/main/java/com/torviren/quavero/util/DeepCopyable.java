package com.torviren.quavero.util;

import java.util.ArrayList;
import java.util.List;

/**
 * An object that can make a copy of itself that shares no mutable state with it.
 */
public abstract class DeepCopyable {

    public DeepCopyable() {
    }

    public DeepCopyable(DeepCopyable other) {
    }

    public abstract DeepCopyable deepCopy();

    /**
     * A new list holding the same elements; null stays null.
     */
    public static <T> List<T> shalowCopyList(List<T> list) {
        return list == null ? null : new ArrayList<T>(list);
    }
}
