/*
 * Loader callbacks for the top-apps list, kept apart from DataSummaryFragment's own callbacks so
 * both loaders can run at once. onCreateLoader rebuilds the filter and range from the args and
 * asks the filter for a query limited to 3, matching the fragment's three rows. Results from any
 * loader other than fragment.topAppsLoaderId are dropped. Otherwise the first result inflates the
 * stub under kind code 2, and later ones bind directly.
 */
package com.torviren.quavero.datausage;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;

import com.torviren.quavero.DataRange;
import com.torviren.quavero.CursorListLoader;
import com.torviren.quavero.filters.datafilters.Filter;
import com.torviren.quavero.util.SqlSelectBuilder;

class TopAppsLoaderCallbacks implements LoaderManager.LoaderCallbacks<Cursor[]> {

    final DataSummaryFragment fragment;

    TopAppsLoaderCallbacks(DataSummaryFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public Loader<Cursor[]> onCreateLoader(int id, Bundle args) {
        FragmentActivity activity = fragment.getActivity();
        DataRange range = DataRange.fromBundle(args);

        final SqlSelectBuilder sql =
                Filter.fromBundle(args).buildQuery(activity, range, 3);
        return new CursorListLoader(fragment.getActivity(), sql);
    }

    @Override
    public void onLoadFinished(Loader<Cursor[]> loader, final Cursor[] cursors) {
        handleLoadResult(loader, cursors);
    }

    @Override
    public void onLoaderReset(Loader<Cursor[]> loader) {}

    public void handleLoadResult(Loader<Cursor[]> loader, final Cursor[] cursors) {
        if (loader.getId() == fragment.topAppsLoaderId) {
            if (!fragment.inflateStub(cursors, 2)) {
                fragment.bindTopApps(cursors);
            }
        }
    }

    @Override
    public String toString() {
        return "TopAppsLoadersCallback";
    }
}
