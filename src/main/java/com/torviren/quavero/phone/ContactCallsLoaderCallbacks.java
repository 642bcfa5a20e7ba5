/*
 * Creates and handles the cursor loaders that ContactCallsFragment starts for its top contacts.
 * onCreateLoader builds the query from the contacts type and filter in the loader's arguments,
 * plus the fragment's range and carrier. When a load finishes, the first rows fill the header
 * views and the rest go to the list adapter through an offset wrapper. Results from any loader
 * other than the fragment's current one are ignored.
 */
package com.torviren.quavero.phone;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.View;

import com.torviren.quavero.CursorLoader;
import com.torviren.quavero.R;
import com.torviren.quavero.datausage.OffsetCursorWrapper;
import com.torviren.quavero.filters.phonefilters.Filter;
import com.torviren.quavero.phone.contacttype.ContactsType;
import com.torviren.quavero.util.SqlSelectBuilder;

class ContactCallsLoaderCallbacks implements LoaderManager.LoaderCallbacks<Cursor> {

    final ContactCallsFragment fragment;

    ContactCallsLoaderCallbacks(ContactCallsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        handleLoadFinished(loader, cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        fragment.swapCursor(null);
    }

    public void handleLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Ignore results of loaders that are no longer current
        if (loader.getId() != fragment.loaderId) {
            return;
        }
        final Cursor cursor = data;
        // The cursor may already have been read, so it is rewound to before the first row;
        // otherwise the header views would start part way through it.
        cursor.moveToPosition(-1);

        FragmentActivity activity = fragment.getActivity();
        CursorLoader cursorLoader = (CursorLoader)loader;

        ContactsType contactsType =
                ContactsType.fromBundle(cursorLoader.getArguments());

        // Each header slot takes the next row or is hidden. For example, with five slots and three
        // rows, slots one to three show rows 0 to 2 and slots four and five are hidden.
        for (TopContactViewHolder holder : fragment.contactViews) {
            if (!cursor.moveToNext()) {
                holder.hide();
            } else {
                holder.show();
                holder.setFilter(fragment.filter);
                holder.setContactsType(contactsType);
                holder.bind(activity, cursor);
            }
        }

        fragment.adapter.setContactsType(contactsType);
        fragment.adapter.setFilter(fragment.filter);

        // Offset the cursor past the rows already shown in the header views
        fragment.adapter.swapCursor(cursor.isAfterLast() ? null :
                                 new OffsetCursorWrapper(cursor,
                                                         fragment.contactViews.length));

        if (cursor.getCount() > 0) {
            fragment.headerView.findViewById(R.id.emptyView).setVisibility(View.GONE);


        } else {
            fragment.headerView.findViewById(R.id.emptyView).setVisibility(View.VISIBLE);

        }

        // Loading is over here, so the list's empty view is hidden; an empty result is shown by
        // the header's own empty view instead.
        fragment.setEmptyViewEnabled(false);

    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        SqlSelectBuilder selection = null;

        ContactsType contactsType = ContactsType.fromBundle(args);
        Filter filter = Filter.fromBundle(args);
        // The contacts type builds the query for the fragment's date range and the filter taken
        // from the loader's arguments.
        selection = contactsType.buildRangeQuery(fragment.getActivity(), fragment.dataRange, filter, -1);
        if (fragment.carrierName != null) {
            selection = selection.and().whereEquals("carrier_name", fragment.carrierName);
        }
        return new CursorLoader(fragment.getActivity(), selection, args);
    }


}
