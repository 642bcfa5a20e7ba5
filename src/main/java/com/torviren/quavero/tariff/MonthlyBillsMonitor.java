package com.torviren.quavero.tariff;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.torviren.quavero.DataRange;
import com.torviren.quavero.R;
import com.torviren.quavero.util.TelephonyUtils;

import java.util.Calendar;

/**
 * At the start of each billing cycle, notifies the bill of the plan in use for the cycle that
 * just ended.
 */
public class MonthlyBillsMonitor {
    private static final int NOTIFICATION_ID = 0x7a12;

    public static boolean shouldSetAlarm(Context context) {
        return getAlarmIntent(context, PendingIntent.FLAG_NO_CREATE) == null;
    }

    /**
     * Sets the alarm at the start of the next billing cycle, replacing any earlier one. With
     * showLastBill, the bill of the cycle that has just ended is also notified now.
     */
    public static void setAlarm(Context context, boolean showLastBill) {
        Calendar nextCycle = DataRange.getBillingCycleCalendar(context);
        nextCycle.add(Calendar.MONTH, 1);
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.RTC,
                nextCycle.getTimeInMillis(), getAlarmIntent(context, PendingIntent.FLAG_UPDATE_CURRENT));
        String planName = TariffData.getSelectedPlanName(context);
        if (showLastBill && planName != null
                && BillsFeatureSpectator.isBillsOnInCountry(TelephonyUtils.getSimOrNetworkCountry(context))) {
            TariffData.loadModels(context, TariffData.LAST_BILL_PERIOD_INDEX, planName,
                    new WeeklyBillsMonitor.BillNotifier(context, NOTIFICATION_ID,
                            R.string.bills_notification_monthly_title, TariffData.LAST_BILL_PERIOD_INDEX, planName));
        }
    }

    private static PendingIntent getAlarmIntent(Context context, int flags) {
        return PendingIntent.getBroadcast(context, 0, new Intent(context, AlarmReceiver.class), flags);
    }

    public static class AlarmReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            setAlarm(context.getApplicationContext(), true);
        }
    }
}
