package com.torviren.quavero.widget;

import android.content.Context;
import android.widget.Filter;
import android.widget.Filterable;

import java.util.List;

/**
 * A {@link FilterableAdapter} that also filters by a text prefix, through {@link ArrayFilter}.
 */
public class FilterableArrayAdapter<T> extends FilterableAdapter<T> implements Filterable {

    public FilterableArrayAdapter(Context context, int resource, List<T> objects) {
        super(context, resource, objects);
    }

    @Override
    public Filter getFilter() {
        return new ArrayFilter(this);
    }
}
