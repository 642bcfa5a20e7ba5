/*
 * Abstract strategy for one way of ranking contacts, for example by counting calls or by summing
 * call time. Each implementation builds the range query and the per-number detail query, binds
 * cursor rows into list and progress views, turns detail cursors into graph results and fills the
 * detail summary. An instance moves between screens as a Parcelable stored under one fixed Bundle
 * key.
 */
package com.torviren.quavero.phone.contacttype;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Parcelable;

import com.torviren.quavero.DataRange;
import com.torviren.quavero.filters.phonefilters.Filter;
import com.torviren.quavero.phone.BarCardHolder;
import com.torviren.quavero.phone.GraphResult;
import com.torviren.quavero.phone.PhoneDetailFragment;
import com.torviren.quavero.phone.TopContactViewHolder;
import com.torviren.quavero.util.SqlSelectBuilder;
import com.torviren.quavero.widget.UserDetailGraph;

public abstract class ContactsType implements Parcelable {

    /**
     * Built from the base class name, so every subclass uses the same key and a bundle holds at
     * most one contacts type.
     */
    private static final String TAG_KEY = ContactsType.class.getName() + ".TAG";

    public void saveToBundle(Bundle bundle) {
        // The instance itself is stored, so the subclass's CREATOR decides what object comes back
        // out.
        bundle.putParcelable(TAG_KEY, this);
    }

    public static ContactsType fromBundle(Bundle bundle) {
        // Returns null for a null bundle and for a bundle without the key; a different Parcelable
        // stored under this key would fail the cast.
        return bundle != null ? (ContactsType) bundle.getParcelable(TAG_KEY) : null;
    }

    public abstract void bindSummary(GraphResult graphResult, PhoneDetailFragment fragment);

    public abstract int getGroupSize(int periodLength);

    public abstract SqlSelectBuilder buildRangeQuery(Context context, DataRange selected, Filter filter, int limit);

    public abstract void bindContactView(Context context, TopContactViewHolder holder, Cursor cursor, Filter filter);

    public abstract void bindListItem(Context context, BarCardHolder holder, Cursor cursor, Filter filter);

    public abstract SqlSelectBuilder buildDetailQuery(Context context, UserDetailGraph.MetaData metaData, String number);

    public abstract GraphResult parseCursor(UserDetailGraph.MetaData metaData, Cursor cursor);
}
