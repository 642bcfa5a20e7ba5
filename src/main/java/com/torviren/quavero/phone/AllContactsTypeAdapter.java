/*
 * Supplies the labels for the top-contacts spinner in the list screen's header. Both getItem and
 * getLabel answer from the array loaded in the constructor, so the items the spinner shows come
 * from that array.
 */
package com.torviren.quavero.phone;

import android.content.Context;

import com.torviren.quavero.R;

class AllContactsTypeAdapter extends ContactsTypeAdapter {

    final ContactCallsFragment fragment;
    final CharSequence labels[];

    AllContactsTypeAdapter(ContactCallsFragment fragment, Context context, int textArrayResId) {
        super(context, textArrayResId);
        this.fragment = fragment;
        this.labels = fragment.getResources().getTextArray(R.array.top_contacts_item_array_all);
    }

    @Override
    public Object getItem (int position) {
        return getLabel(position);
    }

    @Override
    public CharSequence getLabel(int position) {
        return labels[position];
    }

}
