/*
 * Reacts to the contacts-type spinner. It stores the chosen type on the fragment, reloads the top
 * contacts with the fragment's current filter and date range, and pushes the type to every network
 * row.
 */
package com.torviren.quavero.phone;

import android.view.View;
import android.widget.AdapterView;

class SpinnerSelectionListener implements AdapterView.OnItemSelectedListener {
    final SpinnerListenerSetter parent;

    SpinnerSelectionListener(SpinnerListenerSetter parent) {
        this.parent = parent;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The type is stored on the fragment first, so the reload and the rows below read the same
        // value.
        this.parent.fragment.contactsType = this.parent.fragment.contactsTypeAdapter
                .getContactsType(position);
        this.parent.fragment.loadTopContacts(this.parent.fragment.filter, this.parent.fragment.contactsType,
                this.parent.fragment.dataRange, this.parent.fragment.contactsLoaderCallbacks);
        for (TopNetworkRow row : this.parent.fragment.networkRows) {
            row.setContactsType(this.parent.fragment.contactsType);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // When nothing is selected, the spinner is put back on its first entry.
        this.parent.spinner.setSelection(0);
    }
}
