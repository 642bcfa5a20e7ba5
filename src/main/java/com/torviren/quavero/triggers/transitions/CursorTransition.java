/*
 * Adapts CursorTrigger's Object-typed hooks to Cursor-typed ones, so subclasses work only with
 * database cursors. loadData runs the subclass query through queryFirstRow. The resulting cursor
 * is then cast back and handed to storeCursorValue, notifyIfChanged and allowsNotification, and
 * release closes it. Subclasses supply the query, how a row is stored in preferences and when a
 * notification is raised.
 */
package com.torviren.quavero.triggers.transitions;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;

import com.torviren.quavero.triggers.PeriodProvider;

abstract class CursorTransition extends CursorTrigger {
    public CursorTransition(Context context, String name) {
        super(context, name);
    }

    public CursorTransition(Context context, String name, PeriodProvider periodProvider) {
        super(context, name, periodProvider);
    }

    /**
     * Runs the query and returns the cursor positioned on its first row, or null if there is no row.
     */
    protected final Cursor queryFirstRow(Context context, long fromTime, long toTime) {
        Cursor query = queryRows(context, fromTime, toTime);
        // queryRows may return null, as the quota subclasses do when there is no allowance; that
        // null passes straight through.
        if (query != null) {
            boolean goodData;
            // If moveToFirst throws, the cursor is closed before rethrowing so it is not left
            // open. The rethrow needs no throws clause because the try body throws only unchecked
            // exceptions.
            try {
                goodData = query.moveToFirst();
            } catch (Throwable e) {
                query.close();
                throw e;
            }
            // An empty result is closed here and reported as null, so callers never receive a
            // cursor without a current row.
            if (!goodData) {
                query.close();
                query = null;
            }
        }
        return query;
    }

    /**
     * Calls CursorTrigger's implementation explicitly, because this class's own
     * allowsNotificationObject casts and comes straight back here, which would recurse without
     * end.
     */
    protected boolean allowsNotification(Context context, String key, Cursor loadedData) {
        return super.allowsNotificationObject(context, key, loadedData);
    }

    protected final void closeCursor(Cursor cursor) {
        cursor.close();
    }

    @Override
    protected Object loadData(Context context, long fromTime, long toTime) {
        return queryFirstRow(context, fromTime, toTime);
    }

    @Override
    protected void storeValue(Context context, SharedPreferences.Editor editor, String key, Object data) {
        storeCursorValue(context, editor, key, (Cursor) data);
    }

    @Override
    protected boolean notifyOnCursor(Context context, Object data, String key, long fromTime, long toTime, boolean isMonthPeriod) {
        return notifyIfChanged(context, (Cursor) data, key, fromTime, toTime, isMonthPeriod);
    }

    @Override
    protected void release(Object data) {
        // data must be the Cursor from loadData; anything of another type fails the cast.
        closeCursor((Cursor) data);
    }

    @Override
    protected boolean allowsNotificationObject(Context context, String key, Object data) {
        return allowsNotification(context, key, (Cursor) data);
    }

    protected abstract void storeCursorValue(Context context, SharedPreferences.Editor editor, String key, Cursor cursor);
    protected abstract boolean notifyIfChanged(Context context, Cursor cursor, String key, long fromTime, long toTime, boolean isMonthPeriod);
    /**
     * May return null or an empty cursor; queryFirstRow turns both into null and moves a non-empty
     * cursor to its first row before the other hooks read it.
     */
    protected abstract Cursor queryRows(Context context, long fromTime, long toTime);
}
