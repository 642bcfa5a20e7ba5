/*
 * Loader callbacks for the top-networks section. onCreateLoader restores the date range and filter
 * from the args and takes the first two subqueries the filter builds. It adds a third query over
 * the contacts table's carrier_name. CursorListLoader runs all three and returns a Cursor array in
 * that order. Finished loads with the networks loader id go to handleStub with 3, and on to
 * onNetworksLoaded unless it returns true.
 */
package com.torviren.quavero.phone;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;

import com.torviren.quavero.CursorListLoader;
import com.torviren.quavero.DataRange;
import com.torviren.quavero.database.UsageDatabase;
import com.torviren.quavero.filters.phonefilters.Filter;
import com.torviren.quavero.util.SqlSelectBuilder;

class TopNetworksLoaderCallbacks implements LoaderManager.LoaderCallbacks<Cursor[]> {
    final PhoneFragment fragment;

    TopNetworksLoaderCallbacks(PhoneFragment fragment) {
        this.fragment = fragment;
    }

    public void onDataLoaded(Loader<Cursor[]> loader, Cursor[] cursors) {
        if (loader.getId() == fragment.networksLoaderId) {
            if (fragment.handleStub(cursors, 3)) {
                return;
            }
            fragment.onNetworksLoaded(cursors);
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor[]> loader, Cursor[] data) {
        onDataLoaded(loader, data);

    }

    @Override
    public void onLoaderReset(Loader<Cursor[]> loader) {

    }

    @Override
    public Loader<Cursor[]> onCreateLoader(int id, Bundle args) {
        DataRange dataRange = DataRange.fromBundle(args);
        Filter filter = Filter.fromBundle(args);
        final SqlSelectBuilder[] builder = filter
                .buildSubQueries(fragment.getActivity(), dataRange, 3);
        // Grouping on carrier_name IS NULL yields at most two rows: one for contacts with a
        // carrier name and one for those without. Each row's carrier_name comes from one contact
        // in its group.
        SqlSelectBuilder networkCount = SqlSelectBuilder.create().addColumn("carrier_name")
                .fromTable(UsageDatabase.getInstance(fragment.getActivity()).contactsTable)
                .groupBy("carrier_name IS NULL");
        // The filter must return at least two subqueries; only indexes 0 and 1 are used.
        return new CursorListLoader(fragment.getActivity(), builder[0], builder[1],
                networkCount);
    }

    @Override
    public String toString() {
        return "TopPhoneNetworkCallback";
    }
}
