/*
 * Reacts to a choice in the top-contacts spinner by giving the fragment the chosen contacts type
 * and reloading its list. When nothing is selected, the spinner is set back to its first entry.
 */
package com.torviren.quavero.phone;

import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

class TopContactsSpinnerListener implements AdapterView.OnItemSelectedListener {

    final ContactCallsFragment fragment;
    final ContactsTypeAdapter adapter;
    final Spinner spinner;

    TopContactsSpinnerListener(ContactCallsFragment fragment, ContactsTypeAdapter adapter, Spinner spinner) {
        this.fragment = fragment;
        this.adapter = adapter;
        this.spinner = spinner;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        adapter.setSelectedType(position);
        // The type is set before reloadContacts, because the reload writes contactsType into the
        // loader's arguments and its id.
        fragment.contactsType = adapter.getContactsType(position);
        fragment.setEmptyViewEnabled(true);
        // Clearing the list before the reload keeps rows of the previous type off screen until the
        // new results arrive.
        fragment.swapCursor(null);
        fragment.reloadContacts();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        spinner.setSelection(0);
    }
}
