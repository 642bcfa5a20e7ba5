package com.torviren.quavero;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.torviren.quavero.database.ObservingCursor;
import com.torviren.quavero.database.ResultLoader;
import com.torviren.quavero.database.UsageDatabase;
import com.torviren.quavero.util.CursorCache;
import com.torviren.quavero.util.FormatUtils;
import com.torviren.quavero.util.SqlSelectBuilder;

/**
 * This doesn't close its cursors when switching between views: the cursors are in the cache
 * and the next observer, if it has the same query, will want them back.
 * Only query-only, read-only cursors should be used with this.
 */
public class CursorListLoader extends ResultLoader<Cursor[]> {
    /**
     * A single observer instance is registered on every cursor this loader hands out, whether
     * fresh or cached.
     */
    private final ForceLoadContentObserver cursorObserver = new ForceLoadContentObserver();
    private final SqlSelectBuilder[] selects;
    private final String key;

    @Override
    public Cursor[] loadInBackground() {
        return loadCursors();
    }

    @Override
    public void releaseResources(Cursor[] result) {
        releaseCursors(result);
    }
    
    /**
     * Rejects a null or empty select list. The cache key is built from all the given queries.
     */
    public CursorListLoader(Context context, SqlSelectBuilder... sqlSbs) {
        super(context);
        if (sqlSbs == null || sqlSbs.length == 0) {
            throw new IllegalArgumentException("CursorListLoader class initialized with empty Select param");
        }
        this.selects = sqlSbs;
        key = CursorCache.joinQueries(sqlSbs);
    }

    @Override
    protected void onStartLoading() {
        // Observers are not cached: register ours on the cached cursors each time they are reused.
        Cursor[] cursors = CursorCache.getCursors(key);
        // Cached cursors are reused only if every one is still open. Otherwise a normal load runs.
        if (cursors != null && FormatUtils.allOpen(cursors)) {
            registerObservers(cursors);
            deliverResult(cursors);
            // With no change flagged on the loader, reload only if a cached ObservingCursor
            // reports a pending change. Consuming that flag means it causes only one reload.
            if (!takeContentChanged()) {
                for (Cursor cursor : cursors) {
                    if (cursor instanceof ObservingCursor && ((ObservingCursor) cursor).consumePendingChange()) {
                        forceLoad();
                        break;
                    }
                }
                return;
            }
            // A change arrived while the loader was stopped: the cached cursors are shown first,
            // then replaced by a reload.
            forceLoad();
            return;
        }

        super.onStartLoading();
    }

    /**
     * Runs the selects in order, so result[i] always belongs to selects[i].
     */
    public Cursor[] loadCursors() {
        Cursor[] result = new Cursor[selects.length];
        SQLiteDatabase db = UsageDatabase.getInstance(getContext()).getReadableDatabase();
        Cursor c;
        for (int i = 0; i < selects.length; i++) {
            c = selects[i].query(db);
            try {
                // getCount() makes the query run here on the background thread, not on first
                // access from the UI.
                c.getCount();
                c.registerContentObserver(cursorObserver);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            result[i] = c;
        }
        // The fresh cursors replace the cache entry under this key, which closes the older ones. A
        // load cancelled meanwhile (its loader reset or reloading) leaves the entry alone, since a
        // newer loader of the same query may be showing it, and closes its own cursors.
        synchronized (this) {
            if (isLoadInBackgroundCanceled()) {
                for (Cursor crs : result) crs.close();
            } else {
                CursorCache.putCursors(key, result);
            }
        }
        return result;
    }

    /**
     * Synchronized with the cache update in loadCursors, so a load is cancelled either before it
     * touches the cache or after.
     */
    @Override
    protected synchronized boolean onCancelLoad() {
        return super.onCancelLoad();
    }

    private void registerObservers(Cursor[] cursors) {
        for (Cursor crs : cursors) {
            crs.registerContentObserver(cursorObserver);
        }
    }

    /**
     * Does nothing: cursors stay open because the cache may hand them to the next loader with the
     * same query.
     */
    public void releaseCursors(Cursor[] cursor) {

    }

}
