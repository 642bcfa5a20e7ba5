/*
 * Backs the top networks card of SmsFragment. A CursorListLoader runs the two summary queries the
 * filter builds plus a carrier-name query. The resulting Cursor array is bound through
 * bindNetworks only when it comes from the fragment's current networks loader.
 */
package com.torviren.quavero.sms;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;

import com.torviren.quavero.CursorListLoader;
import com.torviren.quavero.DataRange;
import com.torviren.quavero.database.UsageDatabase;
import com.torviren.quavero.filters.smsfilters.Filter;
import com.torviren.quavero.util.SqlSelectBuilder;

class TopSmsNetworksCallback implements LoaderManager.LoaderCallbacks<Cursor[]> {
    final SmsFragment fragment;

    TopSmsNetworksCallback(SmsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onLoadFinished(Loader<Cursor[]> loader, Cursor[] data) {
        deliverCursors(loader, data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor[]> loader) {

    }

    @Override
    public String toString() {
        return "TopSmsNetworksCallback";
    }

    public void deliverCursors(Loader<Cursor[]> loader, Cursor[] cursors) {
        // Results from any loader id other than networksLoaderId are ignored, and the fragment's
        // shouldSkipCursors check can also reject a set before binding.
        if (loader.getId() == fragment.networksLoaderId) {
            if (!fragment.shouldSkipCursors(cursors, 3)){
                fragment.bindNetworks(cursors);
            }
        }
    }

    @Override
    public Loader<Cursor[]> onCreateLoader(int i, Bundle bundle) {
        DataRange range = DataRange.fromBundle(bundle);
        Filter filter = Filter.fromBundle(bundle);
        SqlSelectBuilder[] builder = filter.buildSummaryQueries(fragment.getActivity(), range, 3);
        // Groups on the expression carrier_name IS NULL, so the result has at most two rows: one
        // carrier_name taken from rows that have a carrier, and one NULL row if any row lacks one.
        SqlSelectBuilder summaryBuilder = SqlSelectBuilder.create().addColumn("carrier_name").fromTable(UsageDatabase.getInstance(fragment.getActivity()).contactsTable)
                .groupBy("carrier_name IS NULL");
        // The cursors come back in argument order: the two summary queries first, then the carrier
        // query.
        return new CursorListLoader(fragment.getActivity(),builder[0], builder[1], summaryBuilder);
    }
}
