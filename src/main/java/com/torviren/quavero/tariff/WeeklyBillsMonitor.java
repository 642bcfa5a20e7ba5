/*
 * Keeps one weekly repeating alarm for AlarmReceiver. When it fires, the receiver asks TariffData
 * for the current bill of the selected plan. A BillNotifier registered for that load posts the
 * result as a notification, then removes itself as a listener. cancelAlarm removes both the alarm
 * and its PendingIntent, so shouldSetAlarm reports true again afterwards. MonthlyBillsMonitor
 * reuses BillNotifier with its own notification id.
 */
package com.torviren.quavero.tariff;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;

import com.torviren.quavero.R;
import com.torviren.quavero.tariff.subscription.SubscriptionUtils;
import com.torviren.quavero.tariff.ui.PlansComparisonAdapter;

/**
 * Once a week, while a plan is selected as the one in use, notifies the bill of the current
 * billing cycle so far.
 */
public class WeeklyBillsMonitor {
    /**
     * Differs from the monthly id, so the weekly and monthly bills can show side by side;
     * cancelNotification clears only this one.
     */
    private static final int NOTIFICATION_ID = 0x7a11;

    public static boolean shouldSetAlarm(Context context) {
        // FLAG_NO_CREATE returns null when no matching PendingIntent exists. So this is true only
        // when a plan is selected and no weekly alarm is registered.
        return TariffData.getSelectedPlanName(context) != null && getAlarmIntent(context, PendingIntent.FLAG_NO_CREATE) == null;
    }

    public static void setAlarm(Context context) {
        // 7 × 86,400,000 ms = 604,800,000 ms; the first firing comes one week from now. RTC alarms
        // do not wake the device.
        long week = AlarmManager.INTERVAL_DAY * 7;
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).setInexactRepeating(AlarmManager.RTC,
                System.currentTimeMillis() + week, week, getAlarmIntent(context, 0));
    }

    public static void cancelAlarm(Context context) {
        PendingIntent intent = getAlarmIntent(context, 0);
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(intent);
        // Cancelling the PendingIntent itself is what lets a later FLAG_NO_CREATE lookup return
        // null.
        intent.cancel();
    }

    public static void cancelNotification(Context context) {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
    }

    private static PendingIntent getAlarmIntent(Context context, int flags) {
        // Every call uses request code 0 and the same explicit intent, so they all resolve to one
        // shared PendingIntent.
        return PendingIntent.getBroadcast(context, 0, new Intent(context, AlarmReceiver.class), flags);
    }

    /**
     * Posts the first bill model that the task of taskId delivers for planName, under the given
     * title, then stops listening.
     */
    static class BillNotifier implements TariffData.OnModelsLoadListener {
        private final Context context;
        private final int notificationId, titleRes, taskId;
        private final String planName;

        BillNotifier(Context context, int notificationId, int titleRes, int taskId, String planName) {
            // Holds the application context, because the notifier outlives the receiver call that
            // creates it.
            this.context = context.getApplicationContext();
            this.notificationId = notificationId;
            this.titleRes = titleRes;
            this.taskId = taskId;
            this.planName = planName;
        }

        @Override
        public void onInitialized(int plansCount) {
        }

        @Override
        public void onModelLoaded(PlansComparisonAdapter.Model model) {
            // Posting with the same notificationId replaces the previous bill notification instead
            // of adding another. Auto-cancel dismisses it when tapped.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                    .setSmallIcon(R.drawable.ic_ab_app)
                    .setContentTitle(context.getString(titleRes))
                    .setContentText(context.getString(R.string.bills_notification_text, planName, model.currency, model.amount))
                    .setAutoCancel(true);
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(notificationId, builder.build());
            stopListening();
        }

        @Override
        public void onError(Exception e) {
            // A failed load posts nothing and only unregisters.
            stopListening();
        }

        @Override
        public void onEntriesQueried(boolean hasEntries) {
        }

        /**
         * Posted, because the listeners are being walked while they are called.
         */
        private void stopListening() {
            // The main looper runs the removal after the current dispatch has finished.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // taskId and planName must match the values the notifier was registered under,
                    // or the removal misses it.
                    TariffData.removeModelsListener(taskId, planName, BillNotifier.this);
                }
            });
        }
    }

    /**
     * Computes the current bill of the selected plan and posts it.
     */
    public static class AlarmReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Without a selected plan nothing is posted, but the repeating alarm stays set.
            String planName = TariffData.getSelectedPlanName(context);
            if (planName != null) {
                // The subscribed offers count in the bill; the alarm may start the app without them.
                if (SubscriptionUtils.isNull()) {
                    SubscriptionUtils.loadSubscribedOfferDetails(context);
                }
                // SUBSCRIBED_CURRENT_BILL_ID is passed as the notifier's taskId, so its later
                // removal targets this load.
                TariffData.loadSubscribedBillModelSafely(context, new BillNotifier(context, NOTIFICATION_ID,
                        R.string.bills_notification_weekly_title, TariffData.SUBSCRIBED_CURRENT_BILL_ID, planName), true);
            }
        }
    }
}
