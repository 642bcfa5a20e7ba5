/*
 * When the fragment's activity is alive, restarts the fragment's loader with the position
 * currently selected in its action bar spinner.
 */
package com.torviren.quavero.summary;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.torviren.quavero.backup.BackupRestoreFragment;

class ReloadReceiver extends BroadcastReceiver {
    final SummaryFragment fragment;

    ReloadReceiver(SummaryFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Activity activity = fragment.getActivity();
        // getActivity is null once the fragment is detached. In that case, or while the activity
        // finishes, the restore notification is shown instead of reloading.
        if (activity == null || activity.isFinishing()) {
            BackupRestoreFragment.showRestoreNotification(context);
        } else {
            fragment.startLoader(fragment.actionBarSpinner.getSelectedItemPosition(), fragment);
        }
    }
}
