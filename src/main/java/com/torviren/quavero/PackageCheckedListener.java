/*
 * Keeps the filter dialog's shared set of selected packages in step with one checkbox. It works
 * like the carrier listener but logs no analytics.
 */
package com.torviren.quavero;

import android.widget.CompoundButton;

import java.util.Set;

class PackageCheckedListener implements CompoundButton.OnCheckedChangeListener {
    final FilterDialogFragment dialog;
    final Set selected;
    private final String[] items;
    private final int index;

    PackageCheckedListener(FilterDialogFragment dialogFragment, Set selected, final String[] items, int index) {
        dialog = dialogFragment;
        this.selected = selected;
        this.items = items;
        this.index = index;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked)
            selected.add(items[index]);
        else {
            // Do not allow deselecting every carrier/package
            if (selected.size() <= 1) {
                // Checking the box again re-enters this method with isChecked true, and adding an
                // item the set already holds changes nothing, so the last package stays selected.
                buttonView.setChecked(true);
            } else
                selected.remove(items[index]);
        }
    }
}
