/*
 * Tracks whether the number of messages in a month period from MonthPeriodProvider has passed the
 * free_sms allowance. Only a true/false flag per key is stored in the trigger preferences.
 * queryRows counts matching rows into one aggregate row, and storeCursorValue and notifyIfChanged
 * compare that count with the allowance. A notification fires when the count is over the allowance
 * and the flag is still false; otherwise the flag is recomputed and committed. No query runs when
 * the allowance is zero or below.
 */
package com.torviren.quavero.triggers.transitions;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;

import com.torviren.quavero.R;
import com.torviren.quavero.database.DbTable;
import com.torviren.quavero.database.TariffsTable;
import com.torviren.quavero.database.UsageDatabase;
import com.torviren.quavero.triggers.MonthPeriodProvider;
import com.torviren.quavero.triggers.NotificationData;
import com.torviren.quavero.triggers.TriggerNotifications;
import com.torviren.quavero.util.MiscUtils;
import com.torviren.quavero.util.SqlSelectBuilder;

/**
 * SMS quota exceeded trigger. Only a boolean flag is saved to preferences.
 */
class SmsQuotaTransition extends CursorTransition {
    public SmsQuotaTransition(Context context) {
        // Uses a fixed trigger name and a month period provider; the allowance is read from
        // preferences each time it is needed.
        super(context, "sms_quota_transition", new MonthPeriodProvider());
    }

    @Override
    protected boolean initTriggers(Context context) {
        // The free_sms preference (default 0) goes through TariffsTable.fromHundredths and is
        // truncated by the int cast; an unset preference or any result at or below zero means
        // there is nothing to track.
        int freeSms = (int) TariffsTable.fromHundredths(PreferenceManager.getDefaultSharedPreferences(context)
                .getInt("free_sms", 0));
        return freeSms <= 0;
    }

    @Override
    protected boolean allowsNotification(Context context, String key, Cursor cursor) {
        // Permits notification unconditionally instead of deferring to CursorTrigger's check.
        return true;
    }

    @Override
    protected Cursor queryRows(Context context, long fromTime, long toTime) {
        // With no allowance, returning null makes queryFirstRow yield null.
        if (initTriggers(context)) {
            return null;
        }
            DbTable smsTable = UsageDatabase.getInstance(context).smsTable;

            // With no GROUP BY, COUNT(*) always gives exactly one row, 0 when nothing matches,
            // under the total alias that the other methods read.
            SqlSelectBuilder queryBuilder = SqlSelectBuilder.create().
                    addColumn(String.format("COUNT(*) AS %s", "total")).
                    fromTable(smsTable);

            // The sent_sms_charge_only preference limits the count to type 2 rows; otherwise type
            // 2 and type 1 are both counted.
            if (PreferenceManager
                    .getDefaultSharedPreferences(context)
                    .getBoolean("sent_sms_charge_only", false)) {
                queryBuilder
                        .whereEquals("type", 2);
            } else {
                // The parentheses stop the OR from escaping the date conditions ANDed on below;
                // without them, type 2 rows from any date would match.
                queryBuilder
                        .openGroup()
                        .whereEquals("type", 2)
                        .or()
                        .whereEquals("type", 1)
                        .closeGroup();
            }

            // fromTime is inclusive and toTime exclusive, so a message at exactly toTime falls
            // into the next period.
            return queryBuilder
                    .and()
                    .whereGreaterOrEqual("date", fromTime)
                    .and()
                    .whereLessThan("date", toTime)
                    .queryTable();
    }

    @Override
    protected void storeCursorValue(Context context, SharedPreferences.Editor editor, String key, Cursor cursor) {
        int smsCount = cursor.getInt(cursor.getColumnIndex("total"));
        int freeSms = (int) TariffsTable.fromHundredths(PreferenceManager.getDefaultSharedPreferences(context)
                .getInt("free_sms", 0));

        // The test is strictly greater: with freeSms 100, a count of 100 stores false and 101
        // stores true.
        editor.putBoolean(key, smsCount > freeSms);
    }

    @Override
    protected boolean notifyIfChanged(Context context, Cursor cursor, String key, long fromTime, long toTime, boolean isMonthPeriod) {
        boolean notified = false;
        int smsCount = cursor.getInt(cursor.getColumnIndex("total"));
        int freeSms = (int) TariffsTable.fromHundredths(PreferenceManager.getDefaultSharedPreferences(context)
                .getInt("free_sms", 0));

        SharedPreferences prefs = getTriggerPrefs(context);

        // Notifies only while the stored flag is false, so after the flag has been stored as true,
        // later runs go to the else branch.
        if (smsCount > freeSms && !prefs.getBoolean(key, false)) {
            String notificationTitle = context.getString(R.string.sms_quota_surpassed_notif_title);
            String notificationText = context.getString(R.string.sms_quota_surpassed_notif_text);
            String notificationTextBig = context.getString(R.string.sms_quota_surpassed_notif_text_big);
            NotificationData data = new NotificationData(null, notificationTitle, notificationText, notificationTextBig,
                    R.drawable.ic_stat_achieve_sms);
            // The notification id comes from the key alone; the boolean from notifyIfDue becomes
            // the return value.
            notified = TriggerNotifications.notifyIfDue(MiscUtils.hashOf(new Object[]{key}), context, data, null);
        } else {
            // The flag is written only here; the notifying branch leaves the stored preference
            // unchanged.
            SharedPreferences.Editor editor = getTriggerPrefs(context).edit();
            storeCursorValue(context, editor, key, cursor);
            editor.commit();
        }

        return notified;
    }
}
