/*
 * Fixed set of statistics categories, each holding a human-readable display label that getLabel
 * returns.
 */
package com.torviren.quavero.analytics;

public enum StatsCategory {
    UsageStats("Usage stats"),
    BillingStats("Billing stats"),
    Packages("Packages"),
    Bundles("Bundles"),
    Settings("Settings"),
    Notifications("Notifications");

    private String label;

    private StatsCategory(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }
}
