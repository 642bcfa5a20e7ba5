/*
 * Backs the top contacts card of SmsFragment. The CursorListLoader it creates returns a Cursor
 * array, and results reach the fragment only when they come from its current contacts loader.
 */
package com.torviren.quavero.sms;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;

import com.torviren.quavero.CursorListLoader;
import com.torviren.quavero.DataRange;
import com.torviren.quavero.filters.smsfilters.Filter;
import com.torviren.quavero.util.SqlSelectBuilder;

/**
 * Loads the top SMS contacts for the range and filter in the loader args and passes the cursors to
 * bindContacts.
 */
class TopSmsContactsCallback implements LoaderManager.LoaderCallbacks<Cursor[]> {
    final SmsFragment fragment;

    TopSmsContactsCallback(SmsFragment fragment) {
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
        return "TopSmsContactsCallback";
    }

    public void deliverCursors(Loader<Cursor[]> loader, Cursor[] cursors) {
        // Results are dropped when their loader id is not the fragment's current contactsLoaderId,
        // so only the latest request reaches the view. The fragment's shouldSkipCursors check can
        // also reject a set before binding.
        if (loader.getId() == fragment.contactsLoaderId) {
            if (!fragment.shouldSkipCursors(cursors, 2)){
                fragment.bindContacts(cursors);
            }
        }
    }

    @Override
    public Loader<Cursor[]> onCreateLoader(int i, Bundle bundle) {
        // The loader bundle must carry a range and a filter in the form fromBundle reads, because
        // both are rebuilt from it rather than taken from the fragment.
        DataRange range = DataRange.fromBundle(bundle);
        Filter filter = Filter.fromBundle(bundle);
        SqlSelectBuilder builder = filter.buildMessageQuery(fragment.getActivity(), range, 3);
        return new CursorListLoader(fragment.getActivity(), builder);
    }
}
