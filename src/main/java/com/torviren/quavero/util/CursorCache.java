/*
 * A static, process-wide cache of cursor arrays keyed by SQL text. It holds up to 34 entries,
 * since LruCache counts each entry as 1 unless sizeOf is overridden. CursorLruCache closes the
 * cursors of any entry it drops or replaces, through closeCursors.
 */
package com.torviren.quavero.util;

import android.database.Cursor;
import android.database.sqlite.SQLiteException;

/**
 * Cache of cursors keyed by query; evicted or replaced cursors are closed.
 */
public class CursorCache {

    private static final android.support.v4.util.LruCache<String, Cursor[]> cursorLruCache =
            new CursorLruCache(34);

    public static void putCursors(String sql, Cursor... cursorArray) {
        cursorLruCache.put(sql, cursorArray);
    }

    /**
     * Returns null when the key is absent; a hit also marks the entry most recently used.
     */
    public static Cursor[] getCursors(String sql) {
        return cursorLruCache.get(sql);
    }

    /**
     * Closes the cursors of every removed entry.
     */
    public static void clearCursors() {
        cursorLruCache.evictAll();
    }

    public static void trimCache() {
        // Acts only when maxSize() equals the construction size 34, then passes half of it, 17.
        if (cursorLruCache.maxSize() == 34)
            cursorLruCache.trimToSize(17);
    }

    /**
     * Skips null arrays and already-closed cursors; a close failure is logged and the loop goes
     * on.
     */
    static void closeCursors(Cursor[] cursors) {
        if (cursors != null) {
            for (Cursor c : cursors) {
                if (!c.isClosed()) {
                    try {
                        c.close();
                    } catch (SQLiteException ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Concatenates the builders' texts with no separator, so A then B gives "AB"; no arguments
     * give null.
     */
    public static String joinQueries(SqlSelectBuilder... queries) {
        String result = null;
        for (SqlSelectBuilder query : queries) {
            if (result == null)
                result = query.toString();
            else
                result = result + query.toString();
        }
        return result;
    }

}
