/*
 * Opens the billing-cycle dialog from the dashboard's range spinner, picks day 10 in its number
 * picker and confirms. It then checks the default preferences and the alarm manager: the stored
 * "billing_cycle" and the trigger day of the alarm aimed at MonthlyBillsMonitor.AlarmReceiver must
 * both be 10.
 */
package com.torviren.quavero;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.NumberPicker;
import android.widget.Spinner;

import com.torviren.quavero.tariff.MonthlyBillsMonitor;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;

/** The billing-cycle dialog of the dashboard's range spinner stores the day and moves the monthly alarm to it. */
@RunWith(RobolectricTestRunner.class)
public class BillingCycleDialogTest {
    @Rule
    public final TestPhone phone = new TestPhone().pastFirstRun();

    @Test
    public void pickedDayIsStoredAndTheMonthlyBillAlarmFollowsIt() {
        Context app = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        SummaryActivity dashboard = TestPhone.dashboard();

        Spinner range = (Spinner) dashboard.findViewById(R.id.actionbar_spinner);
        // The drop-down row at position 4 is built straight from the adapter and its subtitle is
        // clicked, without opening the spinner's popup.
        range.getAdapter().getDropDownView(4, null, range).findViewById(R.id.subtitle).performClick();
        // The dialog fragment is shown through a transaction on the main looper; idling the looper
        // lets the lookup by tag below find it.
        shadowOf(Looper.getMainLooper()).idle();
        BillingCycleDialogFragment dialog = (BillingCycleDialogFragment) dashboard.getSupportFragmentManager()
                .findFragmentByTag("BillingCycleChangeFragment");
        AlertDialog alert = (AlertDialog) dialog.getDialog();
        // The dialog's custom view is the number picker itself, which the cast relies on.
        NumberPicker picker = (NumberPicker) shadowOf(alert).getView();
        picker.setValue(10);
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(10, prefs.getInt("billing_cycle", 0));
        Calendar alarm = Calendar.getInstance();
        for (ShadowAlarmManager.ScheduledAlarm scheduled
                : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            // Alarms are matched by the target class of their pending intent; if several match,
            // the last one listed sets the calendar.
            if (MonthlyBillsMonitor.AlarmReceiver.class.getName().equals(
                    shadowOf(scheduled.operation).getSavedIntent().getComponent().getClassName())) {
                alarm.setTimeInMillis(scheduled.triggerAtTime);
            }
        }
        assertEquals(10, alarm.get(Calendar.DAY_OF_MONTH));
    }
}
