package com.torviren.quavero.widget;

import android.content.Context;

import java.util.List;

/**
 * The {@link FilterableAdapter} that {@link ArrayFilter} filters by a text prefix; nothing creates
 * one.
 */
public class FilterableArrayAdapter<T> extends FilterableAdapter<T> {

    public FilterableArrayAdapter(Context context, int resource, List<T> objects) {
        super(context, resource, objects);
    }
}
