/*
 * Finds the normalized number with the most messages of type 1 or type 2 in the trigger's period.
 * When that number differs from the one stored for the key, it sends a notification with a share
 * badge. queryRows ranks numbers by message count and adds a per-number count of type 1 messages
 * from a joined subquery. allowsNotification also requires at least ten messages for the top
 * number. notifyIfChanged compares the number with the stored string, and storeCursorValue writes
 * the new one. The concrete subclasses choose only the period provider and resource ids.
 */
package com.torviren.quavero.triggers.transitions;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.torviren.quavero.R;
import com.torviren.quavero.database.DbTable;
import com.torviren.quavero.database.JoinType;
import com.torviren.quavero.database.UsageDatabase;
import com.torviren.quavero.share.SharingUtils;
import com.torviren.quavero.triggers.NotificationData;
import com.torviren.quavero.triggers.PeriodProvider;
import com.torviren.quavero.triggers.TriggerNotifications;
import com.torviren.quavero.util.MiscUtils;
import com.torviren.quavero.util.SqlSelectBuilder;

import java.util.Locale;

abstract class TopSmsContactTransition extends CursorTransition {
    /**
     * These resource ids are fixed per subclass: strings for the title, text, expanded text, share
     * text and badge subtitle, plus the drawable passed to renderBadge.
     */
    private final int shareSubtitleResId;
    private final int shareTextResId;
    private final int bigTextResId;
    private final int textResId;
    private final int titleResId;
    private final int badgeResId;

    public TopSmsContactTransition(Context context, String name, int titleResId, int textResId, int bigTextResId, int shareTextResId, int shareSubtitleResId, int badgeResId) {
        // This constructor has no period provider and leaves that choice to the CursorTransition
        // constructor.
        super(context, name);

        this.titleResId = titleResId;
        this.textResId = textResId;
        this.bigTextResId = bigTextResId;
        this.shareTextResId = shareTextResId;
        this.shareSubtitleResId = shareSubtitleResId;
        this.badgeResId = badgeResId;
    }

    public TopSmsContactTransition(Context context, String name, PeriodProvider periodProvider, int titleResId, int textResId, int bigTextResId, int shareTextResId, int shareSubtitleResId, int badgeResId) {
        super(context, name, periodProvider);

        this.titleResId = titleResId;
        this.textResId = textResId;
        this.bigTextResId = bigTextResId;
        this.shareTextResId = shareTextResId;
        this.shareSubtitleResId = shareSubtitleResId;
        this.badgeResId = badgeResId;
    }

    @Override
    protected final String getName() {
        // Returns one fixed name whatever name the constructor received, so both subclasses report
        // the same name here.
        return "top_sms_contact_transition";
    }

    @Override
    protected Cursor queryRows(Context context, long fromTime, long toTime) {
        DbTable smsTable = UsageDatabase.getInstance(context).smsTable;

        // The subquery counts type 1 messages per normalized number, exposed as n and
        // totalReceived for the join.
        SqlSelectBuilder subqueryBuilder = SqlSelectBuilder.create()
                .addColumn(String.format("%s as %s", "normalized_number", "n"))
                .addColumn(String.format("COUNT(*) AS %s", "totalReceived"))
                .fromTable(smsTable)
                .whereEquals("type", 1);

        // -1 means the period is unbounded on that side
        if (fromTime != -1) {
            subqueryBuilder.and().whereGreaterOrEqual("date", fromTime);
        }
        if (toTime != -1) {
            subqueryBuilder.and().whereLessThan("date", toTime);
        }
        subqueryBuilder.groupBy("normalized_number");

        String subquery = subqueryBuilder.toString();

        // The subquery has one row per number, so the left join never duplicates an SMS row and
        // COUNT(*) stays exact. A number with no type 1 message gets NULL in totalReceived.
        // Example: 4 type 1 and 6 type 2 messages give totalSms 10 and totalReceived 4.
        DbTable joinedTable = smsTable.alias(String.format("%s %s (%s) %s", smsTable, JoinType.LEFT_JOIN, subquery,
                String.format(Locale.US, "ON %s = %s", "normalized_number", "n")));

        SqlSelectBuilder queryBuilder = SqlSelectBuilder.create()
                .addColumn("_id")
                .addColumn("display_name")
                .addColumn("lookup_uri")
                .addColumn("normalized_number")
                .addColumn("carrier_name")
                .addColumn(String.format("COUNT(*) AS %s", "totalSms"))
                .addColumn("type")
                .addColumn("photo_id")
                .addColumn("totalReceived")
                .fromTable(joinedTable);

        // Each bound is followed by and() so the type group attaches to it; with both bounds at
        // -1, the WHERE clause holds only the group.
        if (fromTime != -1) {
            queryBuilder.whereGreaterOrEqual("date", fromTime).and();
        }
        if (toTime != -1) {
            queryBuilder.whereLessThan("date", toTime).and();
        }

        // Ranks numbers by message count and keeps only the top one; SQL leaves the order of equal
        // counts unspecified.
        queryBuilder.openGroup()
                .whereEquals("type", 1)
                .or()
                .whereEquals("type", 2)
                .closeGroup()
                .groupBy("normalized_number")
                .orderByDesc("totalSms")
                .limit(1);

        return queryBuilder.queryTable();
    }

    @Override
    protected boolean allowsNotification(Context context, String key, Cursor cursor) {
        // The inherited check runs first and can veto on its own, before the count threshold
        // applies.
        if (!super.allowsNotification(context, key, cursor)) {
            return false;
        }

        int sms = cursor.getInt(cursor.getColumnIndex("totalSms"));
        int incoming = cursor.getInt(cursor.getColumnIndex("totalReceived"));
        // outgoing plus incoming equals sms, so the test reduces to totalSms >= 10. With 12
        // messages of which 5 were received, outgoing is 7 and 7 + 5 = 12 passes; 9 messages fail
        // however they split.
        int outgoing = sms - incoming;
        return outgoing + incoming >= 10;
    }

    @Override
    protected boolean notifyIfChanged(Context context, Cursor cursor, String key, long fromTime, long toTime, boolean isMonthPeriod) {
        boolean notified = false;
        String normalizedNumber = cursor.getString(cursor.getColumnIndexOrThrow("normalized_number"));
        String name = cursor.getString(cursor.getColumnIndexOrThrow("display_name"));
        // Falls back to the number as the display name; with neither present, false is returned
        // without notifying.
        if (TextUtils.isEmpty(name)) {
            if (TextUtils.isEmpty(normalizedNumber)) {
                // neither a name nor a number to show
                return false;
            }
            name = normalizedNumber;
        }

        SharedPreferences prefs = getTriggerPrefs(context);
        // The stored value is null before anything is stored, and TextUtils.equals then returns
        // false, so the first top number reaches the notification branch.
        String prevNumber = prefs.getString(key, null);

        boolean numberSame = TextUtils.equals(normalizedNumber, prevNumber);
        if (!numberSame) {
            String notificationTitle = context.getString(titleResId);
            String notificationText = context.getString(textResId, name);
            String notificationTextBig = context.getString(bigTextResId, name);
            String shareText = context.getString(shareTextResId, name);

            // Builds the badge range text from the same bounds the query used.
            String rangeStr = SharingUtils.formatSince(context, fromTime, toTime, false);
            // Uppercasing uses Locale.US so the badge text is the same whatever the device locale.
            Bitmap bitmap = SharingUtils.renderBadge(context, name.toUpperCase(Locale.US), context.getString(shareSubtitleResId), rangeStr, badgeResId);

            SharingUtils.Shareable shareable = new SharingUtils.Shareable(bitmap, notificationTitle, shareText);

            NotificationData data = new NotificationData(bitmap, notificationTitle, notificationText, notificationTextBig,
                    R.drawable.ic_stat_fav_person_sms);
            // The notification id comes from the key alone; the boolean from notifyIfDue is
            // returned.
            notified = TriggerNotifications.notifyIfDue(MiscUtils.hashOf(new Object[]{key}), context, data, shareable);
        }
        // Nothing is written to preferences here; the stored number changes only through
        // storeCursorValue.
        return notified;
    }

    @Override
    protected void storeCursorValue(Context context, SharedPreferences.Editor editor, String key, Cursor cursor) {
        // Stores the top number as the query returned it; the next run compares against it with
        // TextUtils.equals.
        editor.putString(key, cursor.getString(cursor.getColumnIndexOrThrow("normalized_number")));
    }
}
