/*
 * Robolectric tests that open the dashboard's per-row edit dialogs through each row's option
 * spinner and check what they store in the default shared preferences and show on the cards.
 * edit() and ok() are the path every check takes: edit() opens the dialog from the spinner's
 * second drop-down entry and types into a field, and ok() presses the positive button and runs the
 * main looper so the row redraws. The rule starts the phone past its first run, and setUp() opens
 * the dashboard that one test replaces after switching the phone's country.
 */
package com.torviren.quavero.summary;

import static com.torviren.quavero.TestPhone.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.torviren.quavero.R;
import com.torviren.quavero.SettingsActivity;
import com.torviren.quavero.SummaryActivity;
import com.torviren.quavero.TestPhone;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.time.Duration;

/** The dashboard's free minutes, SMS and data dialogs: they store their values and refuse bad input. */
@RunWith(RobolectricTestRunner.class)
public class OverviewOptionsDialogTest {
    @Rule
    public final TestPhone phone = new TestPhone().pastFirstRun();
    private final Context context = RuntimeEnvironment.getApplication();
    private SummaryActivity activity;

    @Before
    public void setUp() {
        // Each test gets a fresh dashboard; the range-change test builds a second one later.
        activity = TestPhone.dashboard();
    }

    /** Picks "edit" in the row's option menu and types text into the dialog's field. */
    private AlertDialog edit(int row, int field, String text) {
        // Every row holds its own optionSpinner, so the search starts from the row to reach the
        // right menu.
        Spinner options = (Spinner) activity.findViewById(row).findViewById(R.id.optionSpinner);
        // Entry 1 is Edit, after Info at 0; clicking the drop-down view triggers the action
        // without changing the spinner's selection.
        options.getAdapter().getDropDownView(1, null, options).performClick();
        // Runs the fragment transaction so the dialog fragment can be found by its tag.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("OverViewOptionsFragment");
        AlertDialog dialog = (AlertDialog) fragment.getDialog();
        // The field lives in the dialog's window, so it is looked up on the dialog, not the
        // activity.
        EditText input = (EditText) dialog.findViewById(field);
        input.setText(text);
        return dialog;
    }

    private static void ok(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs what the button posted so the stored value and the row's text are updated before
        // the asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks Today, then the billing cycle again; the calls row's menu lists Info and Edit, each opening its screen. */
    private void menuListsInfoAndEditAfterARangeChange() {
        Spinner range = (Spinner) activity.findViewById(R.id.actionbar_spinner);
        for (int position : new int[] {3, 4}) {
            range.setSelection(position);
            // One second of looper time after each selection lets that range's reload finish
            // before the next change.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        Spinner options = (Spinner) activity.findViewById(R.id.callsRow).findViewById(R.id.optionSpinner);
        // Exactly two entries must remain after the reloads.
        assertEquals(2, options.getAdapter().getCount());
        assertEquals("Info", ((TextView) options.getAdapter().getDropDownView(0, null, options)).getText().toString());
        options.getAdapter().getDropDownView(0, null, options).performClick();
        // The Info entry starts a screen whose class_key extra names InfoFragment.
        assertEquals(InfoFragment.class.getName(), shadowOf(activity).getNextStartedActivity().getStringExtra("class_key"));
        // Edit still opens its dialog after the range changes, and 30 is accepted.
        ok(edit(R.id.callsRow, R.id.input, "30"));
    }

    @Test
    public void optionMenusSurviveRangeChangesWithBillsOffAndOn() throws IOException {
        menuListsInfoAndEditAfterARangeChange();
        // Bills on: an Indian SIM, whose dashboard also loads plans from the server stand-in.
        phone.country("in");
        phone.serve();
        // Built after the country change and serve(), so this dashboard starts with both in place.
        activity = TestPhone.dashboard();
        menuListsInfoAndEditAfterARangeChange();
    }

    @Test
    public void allowancesAreStoredAndOutOfRangeInputIsCut() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        AlertDialog sms = edit(R.id.smsRow, R.id.input, "6000");
        // 6000 is cut to 600 while it is typed, before OK is pressed.
        assertEquals("600", ((EditText) sms.findViewById(R.id.input)).getText().toString());
        ok(sms);
        // Stored in hundredths: 600 messages is saved as 60000.
        assertEquals(60000, prefs.getInt("free_sms", 0));
        assertEquals("out of 600", text(activity, R.id.smsRow, R.id.smsOutOf));

        AlertDialog data = edit(R.id.dataRow, R.id.input, "12.5");
        ok(data);
        // 12.5 MB is stored as 1250, while the card drops the fraction and shows 12 MB.
        assertEquals(1250, prefs.getInt("free_data", 0));
        assertEquals("out of 12 MB", text(activity, R.id.dataRow, R.id.dataOutOf));

        AlertDialog calls = edit(R.id.callsRow, R.id.input, "250");
        ((EditText) calls.findViewById(R.id.pulse)).setText("75");
        // Of the typed 75, the pulse field keeps 7.
        assertEquals("7", ((EditText) calls.findViewById(R.id.pulse)).getText().toString());
        ok(calls);
        assertEquals(25000, prefs.getInt("free_minutes", 0));
        // The pulse is stored apart from the minutes and read back through SettingsActivity.
        assertEquals(7, SettingsActivity.getCallPulse(context));
        assertEquals("out of 250", text(activity, R.id.callsRow, R.id.callsOutOf));
    }
}
