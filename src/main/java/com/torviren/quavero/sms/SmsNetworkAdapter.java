/*
 * Cursor adapter for the network rows below the header. swapCursors stores a summary cursor and
 * filter and swaps the main cursor. bindView gives each row's holder and both cursors to the
 * filter's bindNetworkSummary.
 */
package com.torviren.quavero.sms;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torviren.quavero.R;
import com.torviren.quavero.filters.smsfilters.Filter;

public class SmsNetworkAdapter extends CursorAdapter {
    private final LayoutInflater inflater;
    private Cursor summaryCursor;
    /**
     * Null until swapCursors runs, so rows must not be bound before the first swapCursors call.
     */
    private Filter filter;



    public SmsNetworkAdapter(Context context, Cursor cursor) {
        super(context, cursor, 0);
        inflater = LayoutInflater.from(context);

    }
    public Cursor swapCursors(Cursor cursor, Cursor summary, Filter filter) {
        this.filter = filter;
        this.summaryCursor = summary;
        // Returns the previous main cursor without closing it, as swapCursor does.
        return super.swapCursor(cursor);
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        try {
            // If the cursor is invalid or cannot reach this position, the exception is swallowed
            // and an unbound row is shown, reusing convertView when given.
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
        NetworkViewHolder h = (NetworkViewHolder) view.getTag();
        filter.bindNetworkSummary(context, h, cursor, summaryCursor);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View v =  inflater.inflate(R.layout.row_top_contacts_sms_network, parent, false);
        NetworkViewHolder holder = new NetworkViewHolder(v);
        return v;
    }
}
