package com.torviren.quavero.datausage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * A connectivity change restarts the refresh timer of the all-apps list, which runs only while the
 * list is visible and a network is connected.
 */
class ConnectivityReceiver extends BroadcastReceiver {
    final ViewAllDataFragment fragment;

    ConnectivityReceiver(ViewAllDataFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        fragment.scheduleRefresh(fragment.getUserVisibleHint());
    }
}
