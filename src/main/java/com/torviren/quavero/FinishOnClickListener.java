/*
 * Closes the given settings activity by calling finish when the attached view is clicked.
 */
package com.torviren.quavero;

import android.view.View;

class FinishOnClickListener implements View.OnClickListener {
    final SettingsActivity activity;

    FinishOnClickListener(SettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.finish();
    }
}
