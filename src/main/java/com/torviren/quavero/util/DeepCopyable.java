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
     * A new list holding a deep copy of each element; null stays null.
     */
    @SuppressWarnings("unchecked")
    public static <T extends DeepCopyable> List<T> deepCopyList(List<T> list) {
        if (list == null) {
            return null;
        }
        List<T> copy = new ArrayList<T>(list.size());
        for (T element : list) {
            copy.add(element == null ? null : (T) element.deepCopy());
        }
        return copy;
    }

    /**
     * A new list holding the same elements; null stays null.
     */
    public static <T> List<T> shalowCopyList(List<T> list) {
        return list == null ? null : new ArrayList<T>(list);
    }

    /**
     * Strings are immutable, so a new list of the same strings is a deep copy; null stays null.
     */
    public static List<String> copyStringList(List<String> list) {
        return list == null ? null : new ArrayList<String>(list);
    }
}
