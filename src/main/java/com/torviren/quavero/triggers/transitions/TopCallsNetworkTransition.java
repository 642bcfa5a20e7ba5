/*
 * Finds the carrier with the most summed call duration over type 1 and type 2 rows. When that
 * carrier differs from the one stored for the key, it sends a notification with a share badge.
 * queryRows returns at most one row. notifyIfChanged skips null and unknown carriers and compares
 * names case-insensitively. storeCursorValue writes the carrier name as the stored value. The
 * trigger is built without a period provider, so the CursorTrigger constructor decides the period.
 */
package com.torviren.quavero.triggers.transitions;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;

import com.torviren.quavero.R;
import com.torviren.quavero.database.ContactsTable;
import com.torviren.quavero.database.DbTable;
import com.torviren.quavero.database.UsageDatabase;
import com.torviren.quavero.share.SharingUtils;
import com.torviren.quavero.triggers.NotificationData;
import com.torviren.quavero.triggers.TriggerNotifications;
import com.torviren.quavero.util.MiscUtils;
import com.torviren.quavero.util.SqlSelectBuilder;

import java.util.Locale;

/**
 * Trigger for the network with the most outgoing + incoming call time.
 */
class TopCallsNetworkTransition extends CursorTransition {
    public TopCallsNetworkTransition(Context context) {
        super(context, "top_calls_network_transition");
    }

    @Override
    protected Cursor queryRows(Context context, long fromTime, long toTime) {
        DbTable callsTable = UsageDatabase.getInstance(context).callsTable;

        // The query groups by carrier_name, and _id and date are not aggregated, so SQLite fills
        // them from one row of each group.
        SqlSelectBuilder queryBuilder = SqlSelectBuilder.create()
                .addColumn("_id")
                .addColumn("carrier_name")
                .addColumn("date")
                .addColumn(String.format("SUM(%s) as %s", "duration", "total"))
                .fromTable(callsTable);

        // A bound of -1 leaves that side of the period open. Each bound added is followed by and()
        // so that the type group below attaches to it.
        if (fromTime != -1) {
            queryBuilder.whereGreaterOrEqual("date", fromTime).and();
        }
        if (toTime != -1) {
            queryBuilder.whereLessThan("date", toTime).and();
        }

        // HAVING total > 0 drops carriers whose calls sum to zero, so a period with only
        // zero-length calls yields no row and queryFirstRow returns null.
        queryBuilder.openGroup()
                .whereEquals("type", 2)
                .or()
                .whereEquals("type", 1)
                .closeGroup()
                .groupBy("carrier_name")
                .havingGreaterThan("total", 0)
                .orderByDesc("total")
                .limit(1);

        return queryBuilder.queryTable();
    }

    @Override
    protected boolean notifyIfChanged(Context context, Cursor cursor, String key, long fromTime, long toTime, boolean isMonthPeriod) {
        boolean notified = false;
        String carrierName = cursor.getString(cursor.getColumnIndexOrThrow("carrier_name"));
        // A null carrier or one equal, ignoring case, to ContactsTable.unknownCarrier never
        // notifies and returns false.
        if (carrierName != null && !carrierName.equalsIgnoreCase(ContactsTable.unknownCarrier)) {
            SharedPreferences prefs = getTriggerPrefs(context);
            String prevNetwork = prefs.getString(key, null);

            // The comparison with the stored name ignores case, so a change in letter case alone
            // does not notify again. A null stored value never matches, so the first known carrier
            // notifies.
            boolean networkSame = carrierName.equalsIgnoreCase(prevNetwork);
            if (!networkSame) {

                String notificationTitle = context.getString(R.string.top_network_calls_combined_notif_title);
                String notificationText = context.getString(R.string.top_network_calls_combined_notif_text, carrierName);
                String notificationTextBig = context.getString(R.string.top_network_calls_combined_notif_text_big, carrierName);
                String shareText = context.getString(R.string.top_network_calls_combined_share_text, carrierName);

                // The range text comes from formatTriggerRange with a null first argument, while
                // the contact triggers use formatSince.
                String rangeStr = SharingUtils.formatTriggerRange(context, null, fromTime, toTime);
                // Uppercasing uses Locale.US so the badge text is the same whatever the device
                // locale.
                Bitmap bitmap = SharingUtils.renderBadge(context, carrierName.toUpperCase(Locale.US), context.getString(R.string.top_network_calls_combined_share_badge_subtitle), rangeStr, R.drawable.badge_call);

                SharingUtils.Shareable shareable = new SharingUtils.Shareable(bitmap, notificationTitle, shareText);

                NotificationData data = new NotificationData(bitmap, notificationTitle, notificationText, notificationTextBig,
                        R.drawable.ic_stat_fav_network);
                // The notification id comes from the key alone; the boolean from notifyIfDue is
                // returned.
                notified = TriggerNotifications.notifyIfDue(MiscUtils.hashOf(new Object[]{key}), context, data, shareable);
            }
        }
        return notified;
    }

    @Override
    protected void storeCursorValue(Context context, SharedPreferences.Editor editor, String key, Cursor cursor) {
        // Stores the name as the query returned it, including null or the unknown placeholder,
        // neither of which notifyIfChanged ever notifies about.
        editor.putString(key, cursor.getString(cursor.getColumnIndexOrThrow("carrier_name")));
    }
}
