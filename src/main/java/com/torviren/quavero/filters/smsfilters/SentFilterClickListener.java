package com.torviren.quavero.filters.smsfilters;

import android.content.Context;
import android.view.View;

import com.torviren.quavero.phone.PhoneFragment;
import com.torviren.quavero.util.IntentLauncher;

/**
 * Click handler that keeps the filter, context and contact it was built with and, on a click,
 * passes the stored context and contact to IntentLauncher.openTopContactGraph.
 */
class SentFilterClickListener implements View.OnClickListener {

    final SentFilter filter;
    final Context context;
    final PhoneFragment.TopContact contact;

    SentFilterClickListener(SentFilter filter, Context context, PhoneFragment.TopContact contact) {
        this.filter = filter;
        this.context = context;
        this.contact = contact;
    }

    @Override
    public void onClick(View v) {
        // The clicked view is ignored, so the result depends only on the contact captured at
        // construction.
        IntentLauncher.openTopContactGraph(context, contact);
    }
}
