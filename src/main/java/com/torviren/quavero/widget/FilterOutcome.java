package com.torviren.quavero.widget;

/**
 * Result of {@link ItemFilter#performFiltering}: the filtered values and their count.
 */
public class FilterOutcome {
    public Object values;
    public int count;
}
