package com.torviren.quavero.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ListGrouper {
    /**
     * Groups the items by their key, keeping the order in which keys and items first appear.
     */
    public static <T, K> Map<K, List<T>> groupBy(List<T> items, KeyFunction<T, K> keyFunction) {
        Map<K, List<T>> groups = new LinkedHashMap<K, List<T>>();
        for (T item : items) {
            K key = keyFunction.apply(item);
            List<T> group = groups.get(key);
            if (group == null) {
                group = new ArrayList<T>();
                groups.put(key, group);
            }
            group.add(item);
        }
        return groups;
    }
}
