/*
 * Backs a list with a plain List and binds each item's String.valueOf text into a TextView row.
 * getCount, getItem and getPosition read mObjects, the shown list, while insert and sort write to
 * mOriginalValues whenever it is non-null. Both writers hold mLock and notify observers after
 * releasing it. The filter is created on first request and kept.
 */
package com.torviren.quavero.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * An array adapter whose list can be filtered by a set of constraints. Once filtered,
 * mOriginalValues holds the full list and mObjects the shown part.
 */
public class FilterableAdapter<T> extends BaseAdapter implements FilterableListAdapter {

    protected final Object mLock = new Object();
    protected List<T> mObjects;
    protected List<T> mOriginalValues;
    private final Context mContext;
    private final int mResource;
    private ItemFilter mFilter;

    public FilterableAdapter(Context context, int resource) {
        this(context, resource, new ArrayList<T>());
    }

    public FilterableAdapter(Context context, int resource, List<T> objects) {
        mContext = context;
        mResource = resource;
        mObjects = objects;
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * Inserts into the full list when the adapter is filtered, else into the shown list.
     */
    public void insert(T object, int index) {
        synchronized (mLock) {
            if (mOriginalValues != null) {
                mOriginalValues.add(index, object);
            } else {
                mObjects.add(index, object);
            }
        }
        notifyDataSetChanged();
    }

    public void sort(Comparator<? super T> comparator) {
        synchronized (mLock) {
            // When filtered, only the full list is reordered and mObjects is left as it is, so the
            // shown order stays until the list is filtered again.
            Collections.sort(mOriginalValues != null ? mOriginalValues : mObjects, comparator);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mObjects.size();
    }

    @Override
    public T getItem(int position) {
        return mObjects.get(position);
    }

    public int getPosition(T item) {
        // Matches by equals and returns -1 for an item that is not in the shown list, so positions
        // refer to the filtered view.
        return mObjects.indexOf(item);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids don't stay with their items across inserts or
        // sorts.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The resource's root view must be a TextView, since the view is cast to one; a recycled
        // convertView is reused as is.
        View view = convertView != null ? convertView
                : LayoutInflater.from(mContext).inflate(mResource, parent, false);
        ((TextView) view).setText(String.valueOf(getItem(position)));
        return view;
    }

    @Override
    public ItemFilter getFilterList() {
        if (mFilter == null) {
            mFilter = new ObjectListFilter(this);
        }
        return mFilter;
    }
}
