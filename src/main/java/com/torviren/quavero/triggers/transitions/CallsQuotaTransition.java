/*
 * Tracks whether the summed pulse_duration of calls in a month period from MonthPeriodProvider has
 * passed the free_minutes allowance times 60. Only a true/false flag per key is kept in the
 * trigger preferences. queryRows builds a single aggregate row. CursorTransition's queryFirstRow
 * positions that row before storeCursorValue and notifyIfChanged read its total column. A
 * notification fires when the total is over the allowance while the stored flag is still false;
 * otherwise the flag is recomputed and committed. When the allowance is zero or below, queryRows
 * returns null and no query runs.
 */
package com.torviren.quavero.triggers.transitions;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;

import com.torviren.quavero.R;
import com.torviren.quavero.database.CallsTable;
import com.torviren.quavero.database.DbTable;
import com.torviren.quavero.database.TariffsTable;
import com.torviren.quavero.triggers.MonthPeriodProvider;
import com.torviren.quavero.triggers.NotificationData;
import com.torviren.quavero.triggers.TriggerNotifications;
import com.torviren.quavero.util.MiscUtils;
import com.torviren.quavero.util.SqlExpression;
import com.torviren.quavero.util.SqlSelectBuilder;

/**
 * Calls quota exceeded trigger. Only a boolean flag is saved to preferences.
 */
class CallsQuotaTransition extends CursorTransition {
    /**
     * Uses a fixed trigger name and a month period provider; the allowance is read from
     * preferences on each call, not stored here.
     */
    public CallsQuotaTransition(Context context) {
        super(context, "calls_quota_transition", new MonthPeriodProvider());
    }

    /**
     * True means there is no allowance to track. The free_minutes preference (default 0) goes
     * through TariffsTable.fromHundredths and is truncated by the int cast, so an unset preference
     * or any result at or below zero gives true.
     */
    @Override
    protected boolean initTriggers(Context context) {
        int freeMinutes = (int) TariffsTable.fromHundredths(PreferenceManager.getDefaultSharedPreferences(context)
                .getInt("free_minutes", 0));
        return freeMinutes <= 0;
    }

    @Override
    protected Cursor queryRows(Context context, long fromTime, long toTime) {
        // Returning null here makes queryFirstRow yield null, so no cursor is produced for this
        // period.
        if (initTriggers(context)) {
            return null;
        }
        DbTable callsTable = CallsTable.getTable(context);

        // The single aggregate column is aliased total, and both storeCursorValue and
        // notifyIfChanged read it by that name. With no GROUP BY the query yields one row even
        // when no call matches, and the sum is NULL in that case.
        SqlSelectBuilder queryBuilder = SqlSelectBuilder.create().
                addExpression(SqlExpression.sum("pulse_duration").alias("total")).
                fromTable(callsTable);

        // The outgoing_calls_charge_only preference limits the sum to type 2 rows; otherwise type
        // 2 and type 1 rows are both summed.
        if (PreferenceManager
                .getDefaultSharedPreferences(context)
                .getBoolean("outgoing_calls_charge_only", false)) {
            queryBuilder
                    .whereEquals("type", 2);
        } else {
            // The parentheses keep the OR from binding looser than the date conditions ANDed on
            // below. Without them, type 2 rows from any date would match.
            queryBuilder
                    .openGroup()
                    .whereEquals("type", 2)
                    .or()
                    .whereEquals("type", 1)
                    .closeGroup();
        }

        // The date range is half-open: fromTime is inclusive and toTime exclusive, so adjacent
        // periods never both count the same call.
        return queryBuilder
                .and()
                .whereGreaterOrEqual("date", fromTime)
                .and()
                .whereLessThan("date", toTime)
                .queryTable();
    }

    @Override
    protected void storeCursorValue(Context context, SharedPreferences.Editor editor, String key, Cursor cursor) {
        // Reads total from the row the cursor is already on; this holds summed pulse_duration, not
        // a number of calls.
        int callsCount = cursor.getInt(cursor.getColumnIndex("total"));
        // Uses the same conversion as initTriggers, so both agree on what the allowance is.
        int freeMinutes = (int) TariffsTable.fromHundredths(PreferenceManager.getDefaultSharedPreferences(context)
                .getInt("free_minutes", 0));

        // Seconds against free minutes, strictly greater: 6000 s against 100 free stores false.
        editor.putBoolean(key, callsCount > freeMinutes * 60);
    }

    @Override
    protected boolean notifyIfChanged(Context context, Cursor cursor, String key, long fromTime, long toTime, boolean isMonthPeriod) {
        boolean notified = false;
        int callsCount = cursor.getInt(cursor.getColumnIndex("total"));
        int freeMinutes = (int) TariffsTable.fromHundredths(PreferenceManager.getDefaultSharedPreferences(context)
                .getInt("free_minutes", 0));

        SharedPreferences prefs = getTriggerPrefs(context);

        // Notifies only while the stored flag is false, so once the flag becomes true, later runs
        // take the else branch. Example: with freeMinutes 50 the threshold is 3000, so a total of
        // 3001 with no stored flag notifies and a total of 3000 does not.
        if (callsCount > freeMinutes * 60 && !prefs.getBoolean(key, false)) {
            String notificationTitle = context.getString(R.string.calls_quota_surpassed_notif_title);
            String notificationText = context.getString(R.string.calls_quota_surpassed_notif_text);
            String notificationTextBig = context.getString(R.string.calls_quota_surpassed_notif_text_big);
            NotificationData data = new NotificationData(null, notificationTitle, notificationText, notificationTextBig,
                    R.drawable.ic_stat_achieve_call);
            // The notification id is derived from the key alone, so every notification for one key
            // uses the same id; the boolean from notifyIfDue becomes the return value.
            notified = TriggerNotifications.notifyIfDue(MiscUtils.hashOf(new Object[]{key}), context, data, null);
        } else {
            // The flag is written only on this branch and records the current over/under state;
            // the notifying branch above leaves the preference as it was.
            SharedPreferences.Editor editor = getTriggerPrefs(context).edit();
            storeCursorValue(context, editor, key, cursor);
            editor.commit();
        }
        return notified;
    }

    /**
     * Permits notification unconditionally, replacing the default in CursorTransition that defers
     * to CursorTrigger.
     */
    @Override
    protected boolean allowsNotification(Context context, String key, Cursor cursor) {
        return true;
    }
}
