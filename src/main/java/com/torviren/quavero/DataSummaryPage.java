package com.torviren.quavero;

import android.os.Bundle;

/**
 * One page of the usage tabs: the fragment class to show, its tab title and icon, and the arguments
 * it is created with.
 */
public class DataSummaryPage {
    public final String className;
    public final String title;
    public final Bundle args;
    public final int iconResId;

    public DataSummaryPage(String className, String title, Bundle args, int iconResId) {
        this.className = className;
        this.title = title;
        this.args = args;
        this.iconResId = iconResId;
    }
}
