package com.torviren.quavero.summary;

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

import com.torviren.quavero.PhoneHistory;
import com.torviren.quavero.R;
import com.torviren.quavero.SettingsActivity;
import com.torviren.quavero.SummaryActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The dashboard's free minutes, SMS and data dialogs: they store their values and refuse bad input. */
@RunWith(RobolectricTestRunner.class)
public class OverviewOptionsDialogTest {
    private Context context;
    private SummaryActivity activity;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("com.torviren.quavero.Splash.KEY_SHOW_WELCOME", false)
                .putInt("KEY_SPLASH_VERSION", 1).commit();
        PhoneHistory.install();
        activity = Robolectric.buildActivity(SummaryActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks "edit" in the row's option menu and types text into the dialog's field. */
    private AlertDialog edit(int row, int field, String text) {
        Spinner options = (Spinner) activity.findViewById(row).findViewById(R.id.optionSpinner);
        options.getAdapter().getDropDownView(1, null, options).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("OverViewOptionsFragment");
        AlertDialog dialog = (AlertDialog) fragment.getDialog();
        EditText input = (EditText) dialog.findViewById(field);
        input.setText(text);
        return dialog;
    }

    private static void ok(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int row, int id) {
        return ((TextView) activity.findViewById(row).findViewById(id)).getText().toString();
    }

    @Test
    public void allowancesAreStoredAndOutOfRangeInputIsCut() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        AlertDialog sms = edit(R.id.smsRow, R.id.input, "6000");
        assertEquals("600", ((EditText) sms.findViewById(R.id.input)).getText().toString());
        ok(sms);
        assertEquals(60000, prefs.getInt("free_sms", 0));
        assertEquals("out of 600", text(R.id.smsRow, R.id.smsOutOf));

        AlertDialog data = edit(R.id.dataRow, R.id.input, "12.5");
        ok(data);
        assertEquals(1250, prefs.getInt("free_data", 0));
        assertEquals("out of 12 MB", text(R.id.dataRow, R.id.dataOutOf));

        AlertDialog calls = edit(R.id.callsRow, R.id.input, "250");
        ((EditText) calls.findViewById(R.id.pulse)).setText("75");
        assertEquals("7", ((EditText) calls.findViewById(R.id.pulse)).getText().toString());
        ok(calls);
        assertEquals(25000, prefs.getInt("free_minutes", 0));
        assertEquals(7, SettingsActivity.getCallPulse(context));
        assertEquals("out of 250", text(R.id.callsRow, R.id.callsOutOf));
    }
}
