/*
 * Logs an analytics event each time the filter dialog's billing-period spinner reports a
 * selection. It only logs; the chosen position is read from the spinner by the OK handler.
 */
package com.torviren.quavero;

import android.view.View;
import android.widget.AdapterView;

import com.torviren.quavero.analytics.AnalyticsTracker;
import com.torviren.quavero.analytics.StatsCategory;

class BillingPeriodSelectedListener implements AdapterView.OnItemSelectedListener {
    final FilterDialogFragment dialog;

    BillingPeriodSelectedListener(FilterDialogFragment dialogFragment) {
        dialog = dialogFragment;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The labels come from the owning fragment's resources, so getString needs the fragment to
        // be attached when the event fires.
        AnalyticsTracker.logEventWithCategory(dialog.getActivity(), dialog.getString(R.string.billing_range_spinner_dashboard), StatsCategory.BillingStats.getLabel(), dialog.getString(R.string.action_billing_periods_selection));
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }
}
