/*
 * Opens the filter dialog when its button is clicked, filling it with the carrier and package
 * names gathered on the summary fragment, and logs the action as a billing analytics event.
 */
package com.torviren.quavero.summary;

import android.view.View;

import com.torviren.quavero.FilterDialogFragment;
import com.torviren.quavero.R;
import com.torviren.quavero.analytics.AnalyticsTracker;
import com.torviren.quavero.analytics.StatsCategory;

class FilterButtonListener implements View.OnClickListener {
    private final SummaryFragment fragment;

    FilterButtonListener(SummaryFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        FilterDialogFragment dialog = FilterDialogFragment.newInstance(
                fragment.getActivity(), fragment.carrierNames, fragment.packageNames);
        // The fragment becomes the dialog's target with request code 222, so the dialog can hand
        // its result back to it.
        dialog.setTargetFragment(fragment, 222);
        dialog.show(fragment.getFragmentManager(), "Filter Dialog");
        // Analytics
        AnalyticsTracker.logEventWithCategory(fragment.getActivity(), fragment.getString(R.string.screen_dash_board),
                StatsCategory.BillingStats.getLabel(),
                fragment.getString(R.string.action_filter));
    }
}
