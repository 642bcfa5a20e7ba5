// Stand-in for the Google Drive Android API (Play services, not served here): the files a query
// found.
package com.google.android.gms.drive;

import java.util.List;

public final class MetadataBuffer {
    private final List<Metadata> items;

    MetadataBuffer(List<Metadata> items) {
        this.items = items;
    }

    public int getCount() {
        return items.size();
    }

    public Metadata get(int index) {
        return items.get(index);
    }

    /** Frees the buffer after use; this list holds nothing native. */
    public void release() {
    }
}
