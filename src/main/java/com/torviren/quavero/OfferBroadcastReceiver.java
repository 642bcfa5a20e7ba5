/*
 * Receives the broadcasts that BaseActivity registers for between onResume and onPause. When
 * BaseActivity.shouldShowDialog accepts the intent's action, it passes the activity to
 * OfferApprovalDialog.appLaunched.
 */
package com.torviren.quavero;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.torviren.quavero.tariff.subscription.OfferApprovalDialog;

class OfferBroadcastReceiver extends BroadcastReceiver {
    final BaseActivity activity;

    OfferBroadcastReceiver(BaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (activity.shouldShowDialog(intent.getAction())) {
            OfferApprovalDialog.appLaunched(activity);
        }
    }
}
