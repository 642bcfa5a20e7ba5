/*
 * Posts trigger notifications and throttles them to one per three hours, keeping the last post
 * time under lastNotification in the default SharedPreferences. notifyIfDue posts only when more
 * than three hours have passed, and otherwise sets a wakeup alarm for the rest of the gap. That
 * alarm reaches AlarmReceiver, which starts TriggersService, whose call to BaseTrigger.refreshAll
 * evaluates triggers again.
 */
package com.torviren.quavero.triggers;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import com.torviren.quavero.R;
import com.torviren.quavero.share.SharingUtils.Shareable;
import com.torviren.quavero.triggers.transitions.BaseTrigger;

public class TriggerNotifications {
    public static void showNotification(int id, Context context, NotificationData data, Shareable shareable) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        long currentTime = System.currentTimeMillis();

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setContentTitle(data.title)
                .setTicker(data.text)
                .setContentText(data.text)
                .setSmallIcon(R.drawable.ic_notif_small)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), data.largeIconRes))
                .setWhen(currentTime)
                .setAutoCancel(true);
        // Set even when shareable is null; createShareIntent then wraps an empty Intent.
        PendingIntent shareIntent = createShareIntent(context, id, shareable);
        builder.setContentIntent(shareIntent);
        if(shareable != null) {
            // add a share button to the notification
            builder.addAction(R.drawable.ic_share, context.getString(R.string.share), shareIntent);
        }

        Notification notification;
        if (data.bigPicture == null) {
            NotificationCompat.BigTextStyle notificationStyle = new NotificationCompat.BigTextStyle(builder);
            notificationStyle.bigText(data.bigText);
            notificationStyle.setBigContentTitle(data.title);
            notification = notificationStyle.build();
        } else {
            NotificationCompat.BigPictureStyle notificationStyle = new NotificationCompat.BigPictureStyle(builder);
            notificationStyle.bigPicture(data.bigPicture);
            notificationStyle.setBigContentTitle(data.title);
            notification = notificationStyle.build();
        }

        manager.notify(id, notification);
        // notifyIfDue and scheduleAlarm measure the three-hour gap from this recorded time, even
        // when showNotification is called directly.
        setLastNotificationTime(context, System.currentTimeMillis());
    }

    public static boolean notifyIfDue(int id, Context context, NotificationData data, Shareable shareable) {
        // The gap must exceed 10,800,000 ms; with no stored time the default 0 makes any call due.
        // E.g. last post 10:00, now 12:00: not due, so an alarm is set for 13:00.
        if (System.currentTimeMillis() - getLastNotificationTime(context) > AlarmManager.INTERVAL_HOUR * 3) {
            showNotification(id, context, data, shareable);
            return true;
        } else {
            scheduleAlarm(context);
        }
        return false;
    }

    private static void scheduleAlarm(Context context) {
        long timeSinceLastNotif = System.currentTimeMillis() - getLastNotificationTime(context);
        long minTime = AlarmManager.INTERVAL_HOUR * 3;

        long interval;
        // The interval is what remains of the gap, or 0 to fire at once when the gap has already
        // passed.
        if (timeSinceLastNotif < minTime) {
            interval = minTime - timeSinceLastNotif;
        } else {
            interval = 0;
        }
        // Elapsed-realtime time is unaffected by wall-clock changes, and the WAKEUP type wakes the
        // device when the alarm fires.
        long triggerAtTime = SystemClock.elapsedRealtime() + interval;
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAtTime, createAlarmIntent(context));
    }

    public static PendingIntent createAlarmIntent(Context context) {
        Intent intent = new Intent(context, AlarmReceiver.class);
        // Request code 0 and an identical Intent give an equal PendingIntent on each call, so a
        // new alarm replaces the pending one.
        return PendingIntent.getBroadcast(context, 0, intent, 0);
    }

    private static long getLastNotificationTime(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getLong("lastNotification", 0);
    }

    private static void setLastNotificationTime(Context context, long time) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // commit writes synchronously, so the time is stored before the method returns.
        preferences.edit().putLong("lastNotification", time).commit();
    }

    private static PendingIntent createShareIntent(Context context, int id, Shareable shareable) {
        Intent shareIntent;
        if (shareable == null) {
            // do nothing intent
            shareIntent = new Intent();
        } else {
            shareIntent = new Intent(context, TriggerHelperActivity.class);
            shareIntent.putExtra("DO", "share");
            shareIntent.putExtra("id", id);
            shareIntent.putExtra("shareable", shareable);
        }
        // Using the notification id as request code keeps one PendingIntent per notification, and
        // FLAG_UPDATE_CURRENT replaces its extras with the latest shareable.
        return PendingIntent.getActivity(context, id, shareIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public static class AlarmReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Work goes to a service because onReceive runs on the main thread with little time.
            context.startService(new Intent(context, TriggersService.class));
        }
    }

    public static class TriggersService extends IntentService {
        public TriggersService() {
            super("triggersService");
        }

        @Override
        protected void onHandleIntent(Intent intent) {
            // IntentService runs this on a worker thread and stops itself once queued intents are
            // handled.
            BaseTrigger.refreshAll(this);
        }
    }
}
