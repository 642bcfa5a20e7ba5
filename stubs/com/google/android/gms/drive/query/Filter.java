// Stand-in for the Google Drive Android API (Play services, not served here): a condition on a
// file's title.
package com.google.android.gms.drive.query;

public final class Filter {
    final String title;

    Filter(String title) {
        this.title = title;
    }
}
