/*
 * Opens the full top-contacts list. The fragment's contacts type, date range and filter are
 * written into a Bundle. FrameActivity is started with that bundle, the HSHLayout flag and
 * ContactCallsFragment's class name under class_key. A view-all-top-contacts analytics event is
 * then logged under the usage-stats category.
 */
package com.torviren.quavero.phone;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.torviren.quavero.FrameActivity;
import com.torviren.quavero.R;
import com.torviren.quavero.analytics.AnalyticsTracker;
import com.torviren.quavero.analytics.StatsCategory;

class TopContactsClickListener implements View.OnClickListener {
    final PhoneFragment fragment;

    TopContactsClickListener(PhoneFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        Bundle bundle = new Bundle();
        Intent intent = new Intent(fragment.getActivity(), FrameActivity.class);
        fragment.contactsType.saveToBundle(bundle);
        fragment.dataRange.saveToBundle(bundle);
        fragment.filter.saveToBundle(bundle);
        // The three saveToBundle calls must come first, because putExtras copies the bundle's
        // contents at this point.
        intent.putExtras(bundle);
        intent.putExtra("HSHLayout", true);
        intent.putExtra("class_key", ContactCallsFragment.class.getName());
        fragment.startActivity(intent);

        AnalyticsTracker.logEventWithCategory(
                fragment.getActivity(),
                fragment.getString(R.string.screen_phone),
                StatsCategory.UsageStats.getLabel(),
                fragment.getString(R.string.action_view_all_top_contacts)
        );
    }
}
