/*
 * Two statuses, each paired with the text shown for it.
 */
package com.torviren.quavero.database;

/**
 * A processing status with a display label.
 */
enum LookupStatus {
    PROCESSING("Processing..."),
    COMPLETED("Completed.");

    private final String label;

    /**
     * Maps text back by exact, case-sensitive match; unknown or null text gives null.
     */
    public static LookupStatus fromLabel(final String label) {
        for (final LookupStatus value : LookupStatus.values()) {
            if (value.label.equals(label)) {
                return value;
            }
        }
        return null;
    }

    LookupStatus(final String label) {
        this.label = label;
    }
}
