/*
 * Feeds the app rows below the header into the list. It starts with no cursor, gives every
 * inflated row a TopAppViewHolder, and lets the current Filter fill each row. ViewAllDataFragment
 * sets that filter together with each new cursor.
 */
package com.torviren.quavero.datausage;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torviren.quavero.R;
import com.torviren.quavero.filters.datafilters.CombinedFilter;
import com.torviren.quavero.filters.datafilters.Filter;

/**
 * TopAppsAdapter binds the app rows of the data usage list using the current filter.
 */

public class TopAppsAdapter extends CursorAdapter {

    private Filter filter = CombinedFilter.getInstance();

    TopAppsAdapter(Context context) {
        // Starts with a null cursor and flags 0, so rows appear only after the fragment calls
        // swapCursor.
        super(context, null, 0);
    }

    public void setFilter(Filter filter) {
        this.filter = filter;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View v = LayoutInflater.from(context).inflate(R.layout.row_top_apps, parent, false);
        // Always set a view holder
        new TopAppViewHolder(v);
        return v;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The base getView throws IllegalStateException when it has no valid cursor or cannot move
        // to the position. Here that case returns the recycled view unchanged, or an empty unbound
        // row if there was none.
        try {
            convertView = super.getView(position, convertView, parent);
        } catch (IllegalStateException e) {
            if (convertView == null) {
                convertView = newView(mContext, mCursor, parent);
            }
        }
        return convertView;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // The holder is always present because newView creates one for every row.
        TopAppViewHolder viewHolder = (TopAppViewHolder) view.getTag();
        filter.bindListItem(context, cursor, viewHolder);

    }
}
