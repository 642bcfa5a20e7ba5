/*
 * Handles a preference click by opening the app's store page from a URI string resource. It first
 * checks that some activity can handle the view intent, and shows a short toast if none can.
 */
package com.torviren.quavero;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.preference.Preference;
import android.widget.Toast;

import java.util.List;

/**
 * Open Play Store for this app
 */
final class OpenPlayStoreClickListener implements Preference.OnPreferenceClickListener {
    final Context context;

    OpenPlayStoreClickListener(Context context) {
        this.context = context;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        Intent market = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(context.getString(R.string.app_play_store_uri)));

        // verify it resolves
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> activities = pm.queryIntentActivities(market, 0);
        // Starting an intent that no activity resolves would throw ActivityNotFoundException, so
        // the query is made first.
        boolean isIntentSafe = activities.size() > 0;

        if (isIntentSafe) {
            context.startActivity(market);
        } else {
            Toast.makeText(context, context.getText(R.string.msg_play_store_not_found), Toast.LENGTH_SHORT).show();
        }
        // Returns true in both branches, so the click counts as handled even when nothing was
        // opened.
        return true;
    }
}
