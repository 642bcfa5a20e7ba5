/*
 * Seeds a call and SMS history, waits for the dashboard to suggest an Airtel plan, then narrows
 * the filter dialog to Vodafone, prepaid and the second billing period and waits for a Vodafone
 * suggestion. The final checks read the three filter values back from the default preferences, so
 * the dialog's positive button must both store them and bring a new suggestion.
 */
package com.torviren.quavero;

import static com.torviren.quavero.TestPhone.text;
import static com.torviren.quavero.TestPhone.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Spinner;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

/** The dashboard's plan filter: carriers, packages and billing period it stores. */
@RunWith(RobolectricTestRunner.class)
public class FilterDialogFragmentTest {
    @Rule
    public final TestPhone phone = new TestPhone().served("in").pastFirstRun();
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Looks only at the container's direct children and returns the check box of the first one
     * whose title text equals the given title; a missing title fails the test with that title in
     * the message.
     */
    private static CheckBox checkBoxOf(ViewGroup container, String title) {
        for (int i = 0; i < container.getChildCount(); i++) {
            View item = container.getChildAt(i);
            if (title.equals(text(item, R.id.item_title))) {
                return (CheckBox) item.findViewById(R.id.item_check_box);
            }
        }
        throw new AssertionError("no item " + title);
    }

    @Test
    public void chosenCarriersPackagesAndPeriodAreStoredAndFilterThePlans() throws Exception {
        long now = System.currentTimeMillis();
        // Covers days 1, 4, …, 67, which is 23 days, each with a 150 s outgoing call (type 2) and
        // a sent SMS (type 2); the latest is a day old and the earliest 67 days old.
        for (int day = 1; day < 70; day += 3) {
            PhoneHistory.addCall(context, "+919810012345", now - day * 86400000L, 150, 2);
            PhoneHistory.addSms(context, "+919820012345", now - day * 86400000L, 2);
        }
        SummaryActivity activity = TestPhone.dashboard();
        View suggested = activity.findViewById(R.id.suggested_plan);
        // The suggestion is filled in asynchronously, so waitFor polls its text rather than
        // reading it once.
        waitFor(() -> text(suggested, R.id.pack_name).startsWith("AIRTEL"));

        suggested.findViewById(R.id.overflow).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        FilterDialogFragment filter = (FilterDialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("Filter Dialog");
        AlertDialog dialog = (AlertDialog) filter.getDialog();
        ViewGroup carriers = (ViewGroup) dialog.findViewById(R.id.carrier_container);
        // Exactly two carriers are offered, so with Airtel unchecked only Vodafone stays selected.
        assertEquals(2, carriers.getChildCount());
        checkBoxOf(carriers, "Airtel").setChecked(false);
        ViewGroup packages = (ViewGroup) dialog.findViewById(R.id.package_container);
        checkBoxOf(packages, "postpaid").setChecked(false);
        ((Spinner) dialog.findViewById(R.id.bill_period_selector)).setSelection(1);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> text(suggested, R.id.pack_name).startsWith("VODAFONE"));

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        assertEquals(Collections.singleton("Vodafone"), prefs.getStringSet("selected_carriers", null));
        assertEquals(Collections.singleton("prepaid"), prefs.getStringSet("selected_packages", null));
        assertEquals(1, prefs.getInt("billing_period", 0));
    }
}
