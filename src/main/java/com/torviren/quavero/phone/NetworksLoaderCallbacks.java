/*
 * Loader callbacks for the all-networks screen. A CursorListLoader runs the two queries the filter
 * builds for the data range. Index 0 of the result is the network cursor and index 1 the summary
 * cursor. The first networks go into the three header rows, and any rest goes to the list adapter.
 */
package com.torviren.quavero.phone;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager.LoaderCallbacks;
import android.support.v4.content.Loader;
import android.view.View;

import com.torviren.quavero.CursorListLoader;
import com.torviren.quavero.DataRange;
import com.torviren.quavero.R;
import com.torviren.quavero.datausage.OffsetCursorWrapper;
import com.torviren.quavero.filters.phonefilters.Filter;
import com.torviren.quavero.util.SqlSelectBuilder;

class NetworksLoaderCallbacks implements LoaderCallbacks<Cursor[]>{

	final ViewAllPhoneNetworksFragment fragment;

	NetworksLoaderCallbacks(ViewAllPhoneNetworksFragment viewAllPhoneNetworksFragment) {
		this.fragment = viewAllPhoneNetworksFragment;
	}
	
	@Override
	public void onLoadFinished(Loader<Cursor[]> l, Cursor[] cursors) {
		bindCursors(l, cursors);
	}

	@Override
	public void onLoaderReset(Loader<Cursor[]> l) {
		// On reset only the list adapter drops its cursor; the header rows keep what they last
		// bound.
		fragment.swapCursor(null);
	}

	public void bindCursors(Loader<Cursor[]> l, Cursor[] cursors) {
		Cursor networkColumns = cursors[0];
		Cursor summaryCursor = cursors[1];
		TopNetworkRow nextRow;
		// At most three leading rows are bound. With 2 networks, positions 0 and 1 are bound and
		// the failed moveToNext leaves the cursor after last, so the adapter gets null. With 5,
		// positions 0 to 2 are bound and the cursor stays on position 2, because the position
		// check stops the loop before moving. An empty cursor fails moveToFirst and reports
		// isAfterLast, so the adapter gets null.
		if (networkColumns.moveToFirst()) {
			//bindaView
			int position;
			do {
				position = networkColumns.getPosition();
				nextRow = fragment.networkRows[position];
				nextRow.setContactsType(fragment.contactsType);
				nextRow.setDataRange(fragment.dataRange);
				nextRow.setFilter(fragment.filter);
				nextRow.bind(fragment.getActivity(), networkColumns, summaryCursor);
			} while (position < 2 && networkColumns.moveToNext());
		}
		//out filter data for 3 top phone carriers.
		fragment.adapter.swapWithFilter(networkColumns.isAfterLast() ? null : new OffsetCursorWrapper(networkColumns, fragment.networkRows.length),
				summaryCursor, fragment.filter);
		// The header's own empty view tracks whether any network came back. The list's loading
		// empty view is hidden once any result arrives.
		if (networkColumns.getCount() > 0){
			fragment.headerView.findViewById(R.id.emptyView).setVisibility(View.GONE);
		}else{
			fragment.headerView.findViewById(R.id.emptyView).setVisibility(View.VISIBLE);
		}
		
		fragment.setEmptyViewVisible(false);
	}
	
	@Override
	public Loader<Cursor[]> onCreateLoader(int id, Bundle d) {
		// Rebuilds filter and range from the bundle that restartLoader filled. queries[0] and
		// queries[1] become the two cursors read in bindCursors.
		Filter filterFromArgs = Filter.fromBundle(d);
		DataRange dataRangeFromArgs = DataRange.fromBundle(d);
		SqlSelectBuilder[] queries = filterFromArgs.getQueries(fragment.getActivity(), dataRangeFromArgs);
		return new CursorListLoader(fragment.getActivity(), queries[0], queries[1]);
	}
}
