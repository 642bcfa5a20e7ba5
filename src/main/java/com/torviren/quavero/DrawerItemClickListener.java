/*
 * Forwards drawer menu clicks to SummaryActivity.onDrawerItemSelected with the adapter position
 * and ignores the clicked view.
 */
package com.torviren.quavero;

import android.view.View;

class DrawerItemClickListener implements MenuItemClickListener {
    final SummaryActivity activity;

    DrawerItemClickListener(SummaryActivity activity) {
        this.activity = activity;
    }

    public void onMenuItemClick(View view, int position) {
        activity.onDrawerItemSelected(position);
    }
}
