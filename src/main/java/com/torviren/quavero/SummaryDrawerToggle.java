package com.torviren.quavero;

import android.app.Activity;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.View;

/**
 * Drawer toggle for the summary screen. The options menu is rebuilt each time the drawer settles
 * fully open or fully closed.
 */
class SummaryDrawerToggle extends ActionBarDrawerToggle {
    final SummaryActivity activity;

    /**
     * The activity is kept for menu invalidation. The other arguments, including the two
     * description string resources, go unchanged to the superclass.
     */
    SummaryDrawerToggle(SummaryActivity activity, Activity context, DrawerLayout drawerLayout, Toolbar toolbar,
                        int openDrawerContentDescRes, int closeDrawerContentDescRes) {
        super(context, drawerLayout, toolbar, openDrawerContentDescRes, closeDrawerContentDescRes);
        this.activity = activity;
    }

    /** Called when a drawer has settled in a completely open state. */
    public void onDrawerOpened(View drawerView) {
        super.onDrawerOpened(drawerView);
        activity.invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
        syncState();
    }

    /** Called when a drawer has settled in a completely closed state. */
    public void onDrawerClosed(View view) {
        super.onDrawerClosed(view);
        activity.invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
        syncState();
    }
}
