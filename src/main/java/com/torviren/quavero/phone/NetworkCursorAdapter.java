/*
 * List adapter for phone network rows. Each row is inflated with a NetworkRowViewHolder tagged on
 * it, and binding is handed to the current Filter together with a separate summary cursor.
 * swapWithFilter has to set the filter before any row is bound, since bindView dereferences it.
 */
package com.torviren.quavero.phone;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torviren.quavero.R;
import com.torviren.quavero.filters.phonefilters.Filter;

public class NetworkCursorAdapter extends CursorAdapter{

	private final LayoutInflater inflater;
	private Filter filter;
	private Cursor summaryCursor;

	public NetworkCursorAdapter(Context context, Cursor c) {
		super(context, c, 0);
		inflater = LayoutInflater.from(context);
	}
	
	
	/**
	 * Filter and summary cursor are stored before the swap so the rebind the swap triggers sees
	 * them. The old main cursor is returned, not closed.
	 */
	public Cursor swapWithFilter(Cursor cursor, Cursor summaryCursor, Filter filter){
		this.filter = filter;
		this.summaryCursor = summaryCursor;
		return super.swapCursor(cursor);
	}
	

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View result = convertView;
		// CursorAdapter.getView throws IllegalStateException when its cursor is invalid or cannot
		// move to the position. In that case a fresh unbound row is built if nothing was recycled;
		// otherwise the recycled view is returned as is.
		try {
			result = super.getView(position, convertView, parent);
		} catch (IllegalStateException e) {
			if (convertView == null){
				result = newView(mContext, mCursor, parent);
			}
		}
		return result;
	}
	
	
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		NetworkRowViewHolder holder = (NetworkRowViewHolder) view.getTag();
		filter.bindTextCard(context, holder, cursor, summaryCursor);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View v = inflater.inflate(R.layout.row_top_contacts_phone_network, parent, false);
		// The holder tags itself on the view in its constructor, so the local variable is not
		// needed afterwards.
		NetworkRowViewHolder holder = new NetworkRowViewHolder(v);
		return v;
	}

}
