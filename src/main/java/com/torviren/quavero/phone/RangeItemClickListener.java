/*
 * Handles taps on the underlined subtitle of a date-range drop-down entry. Position 4 opens the
 * billing-cycle dialog and position 5 the custom-range screen; either way the tap is logged to
 * analytics. The adapter's context is cast to FragmentActivity, so the adapter must have been
 * built with one.
 */
package com.torviren.quavero.phone;

import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.torviren.quavero.BillingCycleDialogFragment;
import com.torviren.quavero.CustomDateRangeFragment;
import com.torviren.quavero.R;
import com.torviren.quavero.analytics.AnalyticsTracker;
import com.torviren.quavero.analytics.StatsCategory;

class RangeItemClickListener implements View.OnClickListener {

  final PhoneAdapter owner;
  final int position;

  RangeItemClickListener(PhoneAdapter owner, int position) {
    this.owner = owner;
    this.position = position;
  }

  @Override
  public void onClick(View v) {
    switch (position) {
      case 4:
        BillingCycleDialogFragment.showDialog((FragmentActivity)owner.context);
        break;
      case 5:
        CustomDateRangeFragment.open((FragmentActivity)owner.context);
        break;
    }

    // This event is logged for every tap, including a position that matches neither case and opens
    // nothing.
    AnalyticsTracker.logEventWithCategory(owner.context,
            owner.context.getString(R.string.billing_range_spinner),
            StatsCategory.BillingStats.getLabel(),
            owner.context.getString(R.string.action_billing_dates));
  }
}
