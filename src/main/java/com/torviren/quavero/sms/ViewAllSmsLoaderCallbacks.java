/*
 * Supplies the loader for ViewAllSmsFragment and splits its result. onCreateLoader builds the
 * message query from the fragment's range, filter and optional carrier. deliverCursor divides the
 * rows between the fragment's fixed header rows and its list adapter. The callbacks use the raw
 * LoaderCallbacks type, so data arrives as an Object and is cast to Cursor.
 */
package com.torviren.quavero.sms;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.View;

import com.torviren.quavero.DataRange;
import com.torviren.quavero.CursorLoader;
import com.torviren.quavero.R;
import com.torviren.quavero.datausage.OffsetCursorWrapper;
import com.torviren.quavero.filters.smsfilters.Filter;
import com.torviren.quavero.util.SqlSelectBuilder;

class ViewAllSmsLoaderCallbacks implements LoaderManager.LoaderCallbacks {
    final ViewAllSmsFragment fragment;

    ViewAllSmsLoaderCallbacks(ViewAllSmsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        deliverCursor(loader, (Cursor)data);
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // Removes the list adapter's cursor when the loader is reset.
        fragment.swapCursor((Cursor)null);
    }

    public void deliverCursor(Loader<Cursor> loader, Cursor cursor) {
        if (loader.getId() == fragment.loaderId) {
            // Rewinds before the header loop so the first moveToNext lands on row 0.
            cursor.moveToPosition(-1);
            // Fills the header rows in order from the cursor and hides any left over. With three
            // header rows and two cursor rows, the third row is hidden.
            for (SmsContactRow holder : fragment.rowBinders) {
                if (!cursor.moveToNext()) {
                    holder.hide();
                } else {
                    holder.show();
                    holder.setFilter(fragment.filter);
                    holder.bind(fragment.getActivity(), cursor);
                }
            }
            fragment.contactAdapter.setFilter(fragment.filter);
            // If the header rows ran past the last row, the list gets no cursor. Otherwise it gets
            // the cursor wrapped with the header row count as offset: with three header rows and
            // five rows, the header shows rows 0 to 2 and the wrapper gets offset 3. With exactly
            // three rows, the last moveToNext succeeded, so a wrapper is still passed.
            fragment.contactAdapter.swapCursor(cursor.isAfterLast() ? null : new OffsetCursorWrapper(cursor, fragment.rowBinders.length));
            // The header's own empty view is shown only when the query returned no rows. The
            // list's empty view is turned off either way.
            if(cursor.getCount() > 0) {
                fragment.headerView.findViewById(R.id.emptyView).setVisibility(View.GONE);
            } else {
                fragment.headerView.findViewById(R.id.emptyView).setVisibility(View.VISIBLE);
            }
            fragment.setEmptyViewEnabled(false);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle args) {
        DataRange range = fragment.dataRange;
        Filter filter = fragment.filter;
        SqlSelectBuilder builder = filter.buildMessageQuery(this.fragment.getActivity(), range, -1);
        if (fragment.carrierName != null) {
            // The carrier condition is joined to the filter's query with AND.
            builder = builder.and().whereEquals("carrier_name", fragment.carrierName);
        }
        return new CursorLoader(fragment.getActivity(), builder, args);
    }
}
