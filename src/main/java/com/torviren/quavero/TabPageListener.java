/*
 * Runs when the ViewPager selects a page. It logs that page's title as an analytics event, moves
 * the TabHost to the pager's current item and invalidates the options menu.
 */
package com.torviren.quavero;

import android.support.v4.view.ViewPager;

import com.torviren.quavero.analytics.AnalyticsTracker;

// Selects the tab matching the selected page.
class TabPageListener extends ViewPager.SimpleOnPageChangeListener {
    final TabbedActivity activity;

    TabPageListener(TabbedActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPageSelected(int position) {
        // position indexes the adapter's page list, so it must be below getCount().
        String viewName = activity.pagerAdapter.getPageInfo(position).title;

        AnalyticsTracker.logEvent(activity, viewName);
        int currentItem = activity.viewPager.getCurrentItem();
        activity.tabHost.setCurrentTab(currentItem);
        // Makes the options menu get rebuilt, so it can match the newly selected page.
        activity.supportInvalidateOptionsMenu();
    }
}
