package com.torviren.quavero;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.torviren.quavero.database.ObservingCursor;
import com.torviren.quavero.database.ResultLoader;
import com.torviren.quavero.database.UsageDatabase;
import com.torviren.quavero.util.CursorCache;
import com.torviren.quavero.util.FormatUtils;
import com.torviren.quavero.util.SqlSelectBuilder;

/**
 * This class doesn't close its cursors when switching between views: the cursors are in the cache
 * and the next observer, if it has the same query, will want them back.
 * Only query-only, read-only cursors should be used with this.
 */
public class CursorLoader extends ResultLoader<Cursor> {
    /**
     * This one observer is registered on both fresh and cached cursors.
     */
    private final ForceLoadContentObserver observer = new ForceLoadContentObserver();
    private final SqlSelectBuilder select;
    private final Bundle arguments;
    private String key;

    @Override
    public Cursor loadInBackground() {
        return loadCursor();
    }

    @Override
    protected void releaseResources(Cursor result) {
        releaseCursor(result);
    }
    
    /**
     * A null select is rejected. args is kept as given, and the two-argument constructor supplies
     * Bundle.EMPTY.
     */
    public CursorLoader(Context context, SqlSelectBuilder sqlSb, Bundle args) {
        super(context);
        if (sqlSb == null) {
            throw new IllegalArgumentException("CursorLoader class initialized with null Select param");
        }
        this.select = sqlSb;
        this.arguments = args;
        key = CursorCache.joinQueries(sqlSb);
    }

    public CursorLoader(Context context, SqlSelectBuilder sqlSb) {
        this(context, sqlSb, Bundle.EMPTY);
    }

    public Bundle getArguments() {
        return arguments;
    }

    @Override
    protected void onStartLoading() {
        // Observers are not cached: register ours on the cached cursors each time they are reused.
        Cursor[] cursors = CursorCache.getCursors(key);
        // The cached entry is reused only if all of its cursors are still open.
        if (cursors != null && FormatUtils.allOpen(cursors)) {
            registerObserver(cursors);
            // Only the first cached cursor is delivered, since loadCursor stores exactly one per
            // key.
            deliverResult(cursors[0]);
            // With no change flagged on the loader, reload only if a cached ObservingCursor
            // reports a pending change. The flag is consumed, so it triggers one reload.
            if (!takeContentChanged()) {
                for (Cursor cursor : cursors) {
                    if (cursor instanceof ObservingCursor && ((ObservingCursor) cursor).consumePendingChange()) {
                        forceLoad();
                        break;
                    }
                }
                return;
            }
            // A change arrived while stopped: the cached cursor is shown, then replaced by a
            // reload.
            forceLoad();
            return;
        }

        super.onStartLoading();
    }

    public Cursor loadCursor() {
        Cursor c;
        UsageDatabase usageDb = UsageDatabase.getInstance(getContext());
        SQLiteDatabase db = usageDb.getReadableDatabase();
        c = select.query(db);
        // A null cursor is returned to the caller but is never cached or observed.
        if (c != null) {
            // getCount() makes the query run here on the background thread.
            c.getCount();
            // A cancelled load is closed, not cached: cached, it would replace and close the
            // cursor that a newer loader of the same query shows. It is never delivered.
            if (isLoadInBackgroundCanceled()) {
                c.close();
                return c;
            }
            c.registerContentObserver(observer);
            CursorCache.putCursors(key, c);
        }
        return c;
    }

    private void registerObserver(Cursor[] cursors) {
        for (Cursor crs : cursors) {
            crs.registerContentObserver(observer);
        }
    }

    /**
     * Does nothing: the cursor stays open for reuse through the cache.
     */
    protected void releaseCursor(Cursor result) {

    }

}
