/*
 * Opens the full list of top SMS contacts. On click it copies the fragment's current range and
 * filter into intent extras and starts FrameActivity with ViewAllSmsFragment's class name under
 * class_key, then logs the view-all event.
 */
package com.torviren.quavero.sms;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.torviren.quavero.FrameActivity;
import com.torviren.quavero.R;
import com.torviren.quavero.analytics.AnalyticsTracker;
import com.torviren.quavero.analytics.StatsCategory;

class TopContactsClickListener implements View.OnClickListener {
    final SmsFragment fragment;

    TopContactsClickListener(SmsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        Bundle extras = new Bundle();
        Intent intent = new Intent(fragment.getActivity(), FrameActivity.class);
        // The range and filter are written into one bundle, which is copied into the intent as
        // extras before the single extras below are added.
        fragment.range.saveToBundle(extras);
        fragment.filter.saveToBundle(extras);
        intent.putExtras(extras);
        intent.putExtra("HSHLayout", true);
        intent.putExtra("class_key", ViewAllSmsFragment.class.getName());
        fragment.startActivity(intent);
        AnalyticsTracker.logEventWithCategory(fragment.getActivity(),fragment.getString(R.string.screen_sms),StatsCategory.UsageStats.getLabel(),fragment.getString(R.string.action_view_all_top_contacts));
    }
}
