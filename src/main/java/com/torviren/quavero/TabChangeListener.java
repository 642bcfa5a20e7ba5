/*
 * Keeps the ViewPager in step with the TabHost: when a tab changes, the pager moves to the page at
 * the current tab's index. This relies on tabs and pages having the same order.
 */
package com.torviren.quavero;

import android.widget.TabHost;

class TabChangeListener implements TabHost.OnTabChangeListener {
    final TabbedActivity activity;

    TabChangeListener(TabbedActivity activity) {
        this.activity = activity;
    }

    public void onTabChanged(String tag) {
        int currentTab = activity.tabHost.getCurrentTab();
        activity.viewPager.setCurrentItem(currentTab);
    }
}
