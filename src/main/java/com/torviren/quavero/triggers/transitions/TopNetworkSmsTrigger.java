/*
 * Finds the carrier with the most SMS rows of type 1 or 2 in the period and notifies when it
 * differs from the one stored for the trigger key. queryRows yields at most one row, and
 * storeCursorValue saves that row's carrier name under the key. notifyIfChanged compares the
 * current name with the stored one. For a new, known carrier it builds a notification and a share
 * badge and returns what TriggerNotifications reports.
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

class TopNetworkSmsTrigger extends CursorTransition {
    public TopNetworkSmsTrigger(Context application) {
        super(application, "top_sms_network_transition");
    }

    @Override
    protected Cursor queryRows(Context applicationContext, long minDate, long maxDate) {
        final DbTable table = UsageDatabase.getInstance(applicationContext).smsTable;
        final SqlSelectBuilder q = SqlSelectBuilder.create()
                .addColumn("_id")
                .addColumn("carrier_name")
                .addColumn("date")
                .addColumn(String.format("COUNT(*) as %s", "total"))
                .fromTable(table);
        // A bound of -1 leaves that side of the period open; each added condition ends with and()
        // so the type group joins it.
        if (minDate != -1)
            q.whereGreaterOrEqual("date", minDate).and();
        if (maxDate != -1)
            q.whereLessThan("date", maxDate).and();
        // The parentheses keep the OR inside the group, so the date conditions apply to both
        // types. Grouping by carrier, sorting by count descending and limiting to 1 leaves only
        // the top carrier; no rows in range give an empty result.
        q .openGroup()
                    .whereEquals("type", 1)
                .or()
                    .whereEquals("type", 2)
                .closeGroup()
                .groupBy("carrier_name")
                .havingGreaterThan("total", 0)
                .orderByDesc("total")
                .limit(1);
        return q.queryTable();
    }

    @Override
    protected void storeCursorValue(Context context, SharedPreferences.Editor editor, String prefKey, Cursor c) {
        final String carrierName = c.getString(c.getColumnIndexOrThrow("carrier_name"));
        editor.putString(prefKey, carrierName);
    }

    @Override
    protected boolean notifyIfChanged(Context context, Cursor c, String key, long fromDate, long upToDate, boolean notifyIfDue) {
        final String carrierName = c.getString(c.getColumnIndexOrThrow("carrier_name"));
        // Rows with no carrier or with the unknown-carrier marker never notify.
        if (carrierName == null || carrierName.equalsIgnoreCase(ContactsTable.unknownCarrier)) {
            return false;
        }
        // A case-insensitive match with the stored name means no change. With nothing stored,
        // getString gives null, equalsIgnoreCase returns false and the check passes.
        if (carrierName.equalsIgnoreCase(getTriggerPrefs(context).getString(key, null))) {
            return false;
        }
        final String notifTitle = context.getString(R.string.top_network_sms_combined_notif_title);
        final String notifText = context.getString(R.string.top_network_sms_combined_notif_text, carrierName);
        final String bigText = context.getString(R.string.top_network_sms_combined_notif_text_big, carrierName);
        final String shareText = context.getString(R.string.top_network_sms_combined_share_text, carrierName);
        final String timeInterval = SharingUtils.formatTriggerRange(context, null, fromDate, upToDate);
        // Locale.US keeps upper-casing independent of the device language, for example the Turkish
        // dotted i.
        final String badgeText = carrierName.toUpperCase(Locale.US);
        final String badgeSubtitle = context.getString(R.string.top_network_sms_combined_share_badge_subtitle);
        final int icon = R.drawable.ic_stat_fav_network;
        final Bitmap notificationIcon = SharingUtils.renderBadge(context, badgeText, badgeSubtitle, timeInterval, R.drawable.badge_msg);
        final NotificationData n = new NotificationData(notificationIcon, notifTitle, notifText, bigText, icon);
        final SharingUtils.Shareable s = new SharingUtils.Shareable(notificationIcon, notifTitle, shareText);
        // The id is derived from the key through MiscUtils.hashOf, and the method returns whatever
        // notifyIfDue returns.
        return TriggerNotifications.notifyIfDue(MiscUtils.hashOf(key), context, n, s);
    }
}
