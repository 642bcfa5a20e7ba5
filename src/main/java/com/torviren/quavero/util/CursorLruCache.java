package com.torviren.quavero.util;

import android.database.Cursor;

final class CursorLruCache extends android.support.v4.util.LruCache<String, Cursor[]> {
    CursorLruCache(int size) {
        super(size);
    }

    /**
     * Called for entries that have been evicted, removed or replaced; closes the old cursors.
     *
     * @param evicted  true if the entry is being removed to make space.
     * @param key      The key of the entry that has been removed.
     * @param oldValue The value of the entry that has been removed.
     * @param newValue The new value for the key, if any.
     */
    @Override
    protected void entryRemoved(boolean evicted, String key, Cursor[] oldValue, Cursor[] newValue) {
        // Cursors are closed whatever the reason, so a caller must not keep using a cursor after
        // its key is replaced or removed.
        CursorCache.closeCursors(oldValue);
    }
}
