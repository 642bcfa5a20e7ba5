/*
 * Finds the normalized number with the most summed call duration over type 1 and type 2 rows in
 * the trigger's period. When that number differs from the one stored for the key, it sends a
 * notification with a rendered share badge. queryRows returns at most one ranked row carrying the
 * number, contact columns, the summed duration and a per-number type 1 sum from a joined subquery.
 * notifyIfChanged compares the row's normalized_number with the stored string, and
 * storeCursorValue writes that number as the stored value. The concrete subclasses differ only in
 * period provider and resource ids.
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

abstract class TopCallsContactTransition extends CursorTransition {
    /**
     * These resource ids are fixed per subclass: strings for the notification title, text,
     * expanded text, share text and badge subtitle, plus the drawable passed to renderBadge.
     */
    private final int shareSubtitleResId;
    private final int shareTextResId;
    private final int bigTextResId;
    private final int textResId;
    private final int titleResId;
    private final int badgeResId;

    public TopCallsContactTransition(Context context, String name, int titleResId, int textResId, int bigTextResId, int shareTextResId, int shareSubtitleResId, int badgeResId) {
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

    public TopCallsContactTransition(Context context, String name, PeriodProvider periodProvider, int titleResId, int textResId, int bigTextResId, int shareTextResId, int shareSubtitleResId, int badgeResId) {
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
        return "top_calls_contact_transition";
    }

    @Override
    protected Cursor queryRows(Context context, long fromTime, long toTime) {
        DbTable callsTable = UsageDatabase.getInstance(context).callsTable;

        // The subquery sums duration over type 1 rows only, per normalized number, exposed as n
        // and totalIncoming for the join.
        SqlSelectBuilder subqueryBuilder = SqlSelectBuilder.create()
                .addColumn(String.format("%s as %s", "normalized_number", "n"))
                .addColumn(String.format("SUM(%s) AS %s", "duration", "totalIncoming"))
                .fromTable(callsTable)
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

        // The left join keeps every calls row even when its number has no type 1 row in the
        // period, in which case totalIncoming is NULL. The subquery has one row per number, so no
        // calls row is duplicated and the outer SUM is not inflated. Example: 60 s of type 1 and
        // 40 s of type 2 for one number give total 100 and totalIncoming 60.
        DbTable joinedTable = callsTable.alias(String.format("%s %s (%s) %s", callsTable, JoinType.LEFT_JOIN, subquery,
                String.format(Locale.US, "ON %s = %s", "normalized_number", "n")));

        SqlSelectBuilder queryBuilder = SqlSelectBuilder.create()
                .addColumn("_id")
                .addColumn("display_name")
                .addColumn("lookup_uri")
                .addColumn("normalized_number")
                .addColumn("carrier_name")
                .addColumn(String.format("SUM(%s) AS %s", "duration", "total"))
                .addColumn("type")
                .addColumn("photo_id")
                .addColumn("totalIncoming")
                .fromTable(joinedTable);

        // Uses the same -1 convention as the subquery. Here each bound is followed by and() so
        // that the type group below attaches to it; with no bounds, the WHERE clause begins at the
        // group.
        if (fromTime != -1) {
            queryBuilder.whereGreaterOrEqual("date", fromTime).and();
        }
        if (toTime != -1) {
            queryBuilder.whereLessThan("date", toTime).and();
        }

        // Ranks numbers by summed duration and keeps only the top one; SQL leaves the order of
        // equal totals unspecified.
        queryBuilder.openGroup()
                .whereEquals("type", 1)
                .or()
                .whereEquals("type", 2)
                .closeGroup()
                .groupBy("normalized_number")
                .orderByDesc("total")
                .limit(1);

        return queryBuilder.queryTable();
    }

    @Override
    protected boolean notifyIfChanged(Context context, Cursor cursor, String key, long fromTime, long toTime, boolean isMonthPeriod) {
        boolean notified = false;
        String normalizedNumber = cursor.getString(cursor.getColumnIndexOrThrow("normalized_number"));
        String name = cursor.getString(cursor.getColumnIndex("display_name"));
        // Falls back to the number as the display name; with neither present, false is returned
        // before anything is compared or stored.
        if (TextUtils.isEmpty(name)) {
            if (TextUtils.isEmpty(normalizedNumber)) {
                // neither a name nor a number to show
                return false;
            }
            name = normalizedNumber;
        }

        SharedPreferences prefs = getTriggerPrefs(context);
        // The stored value is the number written by storeCursorValue. It is null before anything
        // is stored, and TextUtils.equals then returns false, so the first top number always
        // reaches the notification branch.
        String prevNumber = prefs.getString(key, null);

        boolean numberSame = TextUtils.equals(normalizedNumber, prevNumber);
        if (!numberSame) {
            String notificationTitle = context.getString(titleResId);
            String notificationText = context.getString(textResId, name);
            String notificationTextBig = context.getString(bigTextResId, name);
            String shareText = context.getString(shareTextResId, name);

            // Builds the range text for the badge from the same bounds the query used.
            String rangeStr = SharingUtils.formatSince(context, fromTime, toTime, false);
            // Uppercasing uses Locale.US so the badge text does not depend on the device locale's
            // casing rules.
            Bitmap bitmap = SharingUtils.renderBadge(context, name.toUpperCase(Locale.US), context.getString(shareSubtitleResId), rangeStr, badgeResId);

            // The same bitmap serves as the notification image and the shared image.
            SharingUtils.Shareable shareable = new SharingUtils.Shareable(bitmap, notificationTitle, shareText);

            NotificationData data = new NotificationData(bitmap, notificationTitle, notificationText, notificationTextBig,
                    R.drawable.ic_stat_fav_person_call);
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
        // Stores the number as returned by the query; it is compared with TextUtils.equals on the
        // next run.
        editor.putString(key, cursor.getString(cursor.getColumnIndexOrThrow("normalized_number")));
    }
}
