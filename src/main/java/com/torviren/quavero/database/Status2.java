package com.torviren.quavero.database;

/**
 * A processing status with a display label.
 */
enum Status2 {
    PROCESSING("Processing..."),
    COMPLETED("Completed.");

    private final String label;

    /**
     * Returns null when no constant has exactly this label, including for null; matching is
     * case-sensitive.
     */
    public static Status2 fromLabel(final String label) {
        for (final Status2 value : Status2.values()) {
            if (value.label.equals(label)) {
                return value;
            }
        }
        return null;
    }

    Status2(final String label) {
        this.label = label;
    }
}
