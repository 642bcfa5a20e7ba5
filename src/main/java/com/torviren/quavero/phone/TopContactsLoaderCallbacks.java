/*
 * Loader callbacks for the top-contacts list. onCreateLoader rebuilds the contacts type, date
 * range and filter from the args bundle, asks the contacts type for a range query, and runs it in
 * a CursorListLoader. Finished results are handled only for the fragment's contacts loader id. If
 * handleStub with 2 returns true the results stop there; otherwise they go to onMainDataLoaded.
 */
package com.torviren.quavero.phone;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;

import com.torviren.quavero.CursorListLoader;
import com.torviren.quavero.DataRange;
import com.torviren.quavero.filters.phonefilters.Filter;
import com.torviren.quavero.phone.contacttype.ContactsType;
import com.torviren.quavero.util.SqlSelectBuilder;

class TopContactsLoaderCallbacks implements LoaderManager.LoaderCallbacks<Cursor[]> {
    final PhoneFragment fragment;

    TopContactsLoaderCallbacks(PhoneFragment fragment) {
        this.fragment = fragment;
    }

    public void onDataLoaded(Loader<Cursor[]> loader, Cursor[] cursors) {
        // Results from a loader with any other id are ignored.
        if (loader.getId() == fragment.contactsLoaderId) {
            if (fragment.handleStub(cursors, 2)) {
                return;
            }
            fragment.onMainDataLoaded(cursors);
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor[]> loader, Cursor[] data) {
        onDataLoaded(loader, data);
    }

    /**
     * Nothing is released when the loader resets.
     */
    @Override
    public void onLoaderReset(Loader<Cursor[]> loader) {
    }

    /**
     * The args bundle must carry the entries that ContactsType, DataRange and Filter read back
     * with fromBundle.
     */
    @Override
    public Loader<Cursor[]> onCreateLoader(int id, Bundle args) {
        ContactsType contactsType = ContactsType.fromBundle(args);
        DataRange dataRange = DataRange.fromBundle(args);
        Filter filter = Filter.fromBundle(args);
        SqlSelectBuilder builder = contactsType
                .buildRangeQuery(fragment.getActivity(), dataRange, filter, 3);
        return new CursorListLoader(fragment.getActivity(), builder);
    }

    @Override
    public String toString() {
        return "TopPhoneContactsCallback";
    }
}
