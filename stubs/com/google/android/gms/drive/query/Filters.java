// Stand-in for the Google Drive Android API (Play services, not served here): builds query
// conditions.
package com.google.android.gms.drive.query;

public final class Filters {
    public static Filter eq(SearchableField field, String value) {
        return new Filter(value);
    }
}
