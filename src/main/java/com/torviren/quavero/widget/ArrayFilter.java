/*
 * Filters a FilterableArrayAdapter's items by a text prefix. performFiltering takes a snapshot of
 * the full item list and collects the items that match without regard to case. publishResults then
 * swaps that result into the adapter's mObjects and notifies observers. The unfiltered list lives
 * in mOriginalValues, which is copied from mObjects on the first filter call. Later filters
 * therefore search the full set rather than the previous result, and every copy of that list is
 * made under adapter.mLock.
 */
package com.torviren.quavero.widget;

import android.widget.Filter;

import java.util.ArrayList;
import java.util.List;

class ArrayFilter extends Filter {

    final FilterableArrayAdapter adapter;

    ArrayFilter(FilterableArrayAdapter filterableArrayAdapter) {
        adapter = filterableArrayAdapter;
    }

    @Override
    protected FilterResults performFiltering(CharSequence prefix) {
        FilterResults results = new FilterResults();

        // The unfiltered items are saved only once; without this, a second filter would search
        // only what the first one left.
        if (adapter.mOriginalValues == null) {
            synchronized (adapter.mLock) {
                adapter.mOriginalValues = new ArrayList<Object>(adapter.mObjects);
            }
        }

        // A null or empty prefix restores every original item.
        if (prefix == null || prefix.length() == 0) {
            ArrayList<Object> list;
            synchronized (adapter.mLock) {
                list = new ArrayList<Object>(adapter.mOriginalValues);
            }
            results.values = list;
            results.count = list.size();
        } else {
            String prefixString = prefix.toString().toLowerCase();

            ArrayList<Object> values;
            synchronized (adapter.mLock) {
                values = new ArrayList<Object>(adapter.mOriginalValues);
            }

            final int count = values.size();
            final ArrayList<Object> newValues = new ArrayList<Object>();

            for (int i = 0; i < count; i++) {
                final Object value = values.get(i);
                // Example: prefix "Ba" matches "Foo bar" through its second word, but not
                // "Foobar".
                final String valueText = value.toString().toLowerCase();

                // First match against the whole, non-splitted value
                if (valueText.startsWith(prefixString)) {
                    newValues.add(value);
                } else {
                    final String[] words = valueText.split(" ");
                    final int wordCount = words.length;

                    // Start at index 0, in case valueText starts with space(s)
                    for (int k = 0; k < wordCount; k++) {
                        if (words[k].startsWith(prefixString)) {
                            newValues.add(value);
                            break;
                        }
                    }
                }
            }

            results.values = newValues;
            results.count = newValues.size();
        }

        return results;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void publishResults(CharSequence constraint, FilterResults results) {
        // An empty result still replaces the list, but it signals invalidation instead of a
        // change.
        adapter.mObjects = (List<Object>) results.values;
        if (results.count > 0) {
            adapter.notifyDataSetChanged();
        } else {
            adapter.notifyDataSetInvalidated();
        }
    }

}
