package com.torviren.quavero.widget;

/**
 * Callback interface invoked when an item in this view has been selected.
 */
public interface OnItemSelectedListener{
    /**
     * Called after haptic feedback when a graph column is clicked.
     */
    void onItemSelected(GraphItem item);
}
