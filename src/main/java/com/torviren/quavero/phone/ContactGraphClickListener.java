/*
 * Opens the contact graph for one top contact when its view is clicked, passing along the contacts
 * type held by the owning view holder.
 */
package com.torviren.quavero.phone;

import android.content.Context;
import android.view.View;

import com.torviren.quavero.util.IntentLauncher;

class ContactGraphClickListener implements View.OnClickListener {
    final Context context;
    final PhoneFragment.TopContact contact;
    final TopContactViewHolder owner;

    ContactGraphClickListener(TopContactViewHolder owner, Context context, PhoneFragment.TopContact contact) {
        this.owner = owner;
        this.context = context;
        this.contact = contact;
    }

    @Override
    public void onClick(View v) {
        // owner.contactsType is read at click time rather than stored at construction, so the
        // graph opens with whatever type the holder carries when the user taps.
        IntentLauncher.openContactGraphWithType(context, contact, owner.contactsType);
    }
}
