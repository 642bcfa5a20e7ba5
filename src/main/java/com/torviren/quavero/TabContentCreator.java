package com.torviren.quavero;

import android.view.View;
import android.widget.TabHost;

/**
 * The tabs only select pages: the ViewPager shows the content, so each tab gets an empty view.
 */
class TabContentCreator implements TabHost.TabContentFactory {
    final TabbedActivity activity;

    TabContentCreator(TabbedActivity activity) {
        this.activity = activity;
    }

    @Override
    public View createTabContent(String tag) {
        View view = new View(activity);
        view.setMinimumWidth(0);
        view.setMinimumHeight(0);
        return view;
    }
}
