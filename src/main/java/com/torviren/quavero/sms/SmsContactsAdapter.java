/*
 * Cursor adapter for the top SMS contacts list. newView inflates the row layout and attaches a
 * ContactViewHolder. bindView hands that holder and the current cursor row to the Filter, which
 * fills the views.
 */
package com.torviren.quavero.sms;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torviren.quavero.R;
import com.torviren.quavero.filters.smsfilters.CombinedFilter;
import com.torviren.quavero.filters.smsfilters.Filter;

public class SmsContactsAdapter extends CursorAdapter {
    private final LayoutInflater inflater;
    /**
     * Defaults to the combined filter; setFilter only affects rows bound after the call.
     */
    private Filter filter = CombinedFilter.getInstance();

    public SmsContactsAdapter(Context context, Cursor cursor) {
        super(context, cursor, 0);
        inflater = LayoutInflater.from(context);


    }

    public void setFilter(Filter filter) {
        this.filter = filter;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        try {
            // CursorAdapter.getView throws IllegalStateException when its cursor is invalid or
            // cannot move to the position. The row is then returned unbound: the passed-in view if
            // there is one, else a freshly inflated one.
            convertView = super.getView(position, convertView, parent);
        } catch (IllegalStateException e) {
            // the cursor could not supply this row; fall back to a fresh row view
            if (convertView == null) {
                convertView = newView(mContext, mCursor, parent);
            }
        }
        return(convertView);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ContactViewHolder holder = (ContactViewHolder) view.getTag();
        filter.bindContactRow(context, cursor, holder);


    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View v =  inflater.inflate(R.layout.row_top_contacts_sms, parent, false);
        // Building the holder tags v with it, which is all bindView needs; the local variable
        // itself is not read.
        ContactViewHolder holder = new ContactViewHolder(v);
        return v;
    }
}
