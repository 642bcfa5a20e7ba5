package com.torviren.quavero.widget;

import android.widget.ListAdapter;

/**
 * A list adapter whose items can be filtered by a set of constraints.
 */
public interface FilterableListAdapter extends ListAdapter {
    ItemFilter getFilterList();
}
