/*
 * Loader callbacks for SmsNetworksFragment. onCreateLoader rebuilds the filter and range from the
 * bundle and loads the two queries the filter builds, the main one first and the summary one
 * second. bindCursors fills the header slots from the first main rows. It then gives the main
 * cursor, wrapped with an offset of the slot count, to the network adapter.
 */
package com.torviren.quavero.sms;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.View;

import com.torviren.quavero.CursorListLoader;
import com.torviren.quavero.DataRange;
import com.torviren.quavero.R;
import com.torviren.quavero.datausage.OffsetCursorWrapper;
import com.torviren.quavero.filters.smsfilters.Filter;
import com.torviren.quavero.util.SqlSelectBuilder;

class SmsNetworksLoaderCallbacks implements LoaderManager.LoaderCallbacks<Cursor[]> {
    final SmsNetworksFragment owner;
    SmsNetworksLoaderCallbacks(SmsNetworksFragment owner) {
        this.owner = owner;
    }

    @Override
    public Loader<Cursor[]> onCreateLoader(int i, Bundle bundle) {
        Filter f = Filter.fromBundle(bundle);
        DataRange r = DataRange.fromBundle(bundle);
        SqlSelectBuilder builders[] = f.buildQueries(owner.getActivity(), r);
        // The loaded array keeps this order: index 0 comes from builders[0] and index 1 from
        // builders[1], as bindCursors expects.
        return new CursorListLoader(owner.getActivity(), builders[0], builders[1]);

    }

    @Override
    public void onLoadFinished(Loader<Cursor[]> loader, Cursor[] data) {
        bindCursors(loader, data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor[]> loader) {
        // Only the list adapter's main cursor is cleared; the header slots keep their last bound
        // values.
        owner.setCursor(null);
    }

    public void bindCursors(Loader<Cursor[]> loader, Cursor[] cursors) {
        Cursor cursor = cursors[0];
        Cursor summary = cursors[1];
        // Binds at most positions 0, 1 and 2. After position 2 the condition stops before moving
        // again. With five rows the cursor rests on row 2; with two rows moveToNext fails and the
        // cursor ends after the last row.
        if (cursor.moveToFirst()) {
            int position;
            do {
                position = cursor.getPosition();
                    NetworkSummaryRow row = owner.summaryRows[position];

                row.setRange(owner.dataRange);
                row.setFilter(owner.filter);
                row.bind(owner.getActivity(), cursor, summary);
            } while (position < 2 && cursor.moveToNext());
        }

        // isAfterLast is true for an empty cursor, or when the loop ran out of rows; the adapter
        // then gets no cursor. With exactly three rows the cursor rests on row 2, so a wrapper is
        // still passed.
        owner.networkAdapter.swapCursors(cursor.isAfterLast() ? null : new OffsetCursorWrapper(cursor, owner.summaryRows.length), summary, owner.filter);
        {
            // The header's own empty view shows only when the main cursor has no rows.
            if (cursor.getCount() > 0) {
                owner.header.findViewById(R.id.emptyView).setVisibility(View.GONE);
            } else {
                owner.header.findViewById(R.id.emptyView).setVisibility(View.VISIBLE);
            }
        }

        // The list's empty view is turned off after every load, so the header is what reports
        // missing data.
        owner.setEmptyViewEnabled(false);

    }
}
