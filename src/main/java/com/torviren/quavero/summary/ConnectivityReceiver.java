package com.torviren.quavero.summary;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * On a connectivity change (and on registration, which delivers the current state) the dashboard
 * schedules its usage recording again; it runs only while on mobile data.
 */
class ConnectivityReceiver extends BroadcastReceiver {
    final SummaryFragment fragment;

    ConnectivityReceiver(SummaryFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (fragment.getActivity() != null) {
            fragment.scheduleAutoRefresh(fragment.getUserVisibleHint());
        }
    }
}
