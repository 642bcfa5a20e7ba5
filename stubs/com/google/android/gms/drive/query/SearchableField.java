// Stand-in for the Google Drive Android API (Play services, not served here): the file fields a
// query can test; the local folder keeps the title.
package com.google.android.gms.drive.query;

public final class SearchableField {
    public static final SearchableField TITLE = new SearchableField();

    private SearchableField() {
    }
}
