/*
 * Keeps the filter dialog's shared set of selected carriers in step with one checkbox, and logs a
 * filter analytics event on every change. Each checkbox row gets its own instance, holding the
 * item array and its index. All instances in one dialog change the same set that the OK handler
 * later saves.
 */
package com.torviren.quavero;

import android.widget.CompoundButton;

import com.torviren.quavero.analytics.AnalyticsTracker;
import com.torviren.quavero.analytics.StatsCategory;

import java.util.Set;

class CarrierCheckedListener implements CompoundButton.OnCheckedChangeListener {
    final FilterDialogFragment dialog;
    final Set selected;
    private final String[] items;
    private final int index;

    CarrierCheckedListener(FilterDialogFragment dialogFragment, Set selected, final String[] items, int index) {
        dialog = dialogFragment;
        this.selected = selected;
        this.items = items;
        this.index = index;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // If unchecking would leave the set with one entry or fewer, the box is checked again
        // instead. That re-check calls this method again with isChecked true, and adding an item a
        // set already holds changes nothing.
        if (isChecked)
            selected.add(items[index]);
        else {
            // Do not allow deselecting every carrier/package
            if (selected.size() <= 1) {
                buttonView.setChecked(true);
            } else
                selected.remove(items[index]);
        }

        // isAdded guards getContext and getString, because a checkbox callback can arrive after
        // the fragment has been detached.
        if (dialog.isAdded()) {
            AnalyticsTracker.logEventWithCategory(dialog.getContext(), dialog.getString(R.string.dialog_dashboard_filter),
                    StatsCategory.BillingStats.getLabel(), dialog.getString(R.string.action_filter));
        }
    }
}
