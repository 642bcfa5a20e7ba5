/*
 * Drives the settings activity with Robolectric: list rows are clicked through the adapter,
 * dialogs are taken from ShadowDialog, and each change is read back from the default shared
 * preferences. The main looper is idled after clicks because the dialogs and pages appear only
 * once the queued work runs. The call-pulse case skips the UI and uses only the static setter and
 * getter.
 */
package com.torviren.quavero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.NumberPicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * The settings screen stores the billing-cycle day and the default range; on a tablet the
 * notifications page opens from its header; the call pulse is kept in 1..60 s.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /**
     * Finds the row whose adapter item is the same object (==) as the preference, builds its view
     * and clicks it as the list would. A preference that is not among the adapter's items fails
     * the test with its key.
     */
    private static void click(SettingsActivity activity, Preference preference) {
        ListView list = activity.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == preference) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("not listed: " + preference.getKey());
    }

    /**
     * Searches the view tree depth-first and returns the first NumberPicker found, or null when
     * there is none.
     */
    private static NumberPicker pickerIn(View view) {
        if (view instanceof NumberPicker) return (NumberPicker) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                NumberPicker picker = pickerIn(((ViewGroup) view).getChildAt(i));
                if (picker != null) return picker;
            }
        }
        return null;
    }

    @Test
    @SuppressWarnings("deprecation")
    public void billingCycleDayAndDefaultRangeAreStored() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Settings", ((Toolbar) activity.findViewById(R.id.toolbar_actionbar)).getTitle().toString());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);

        click(activity, activity.findPreference("billing_cycle"));
        // The billing-cycle preference's dialog is the latest one shown, so its picker is found by
        // searching the window's whole view tree.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        NumberPicker picker = pickerIn(dialog.getWindow().getDecorView());
        // The picker offers no day past 28.
        assertEquals(28, picker.getMaxValue());
        picker.setValue(15);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(15, prefs.getInt("billing_cycle", 0));

        ListPreference range = (ListPreference) activity.findPreference("default_date_range_selection");
        click(activity, range);
        AlertDialog choices = (AlertDialog) ShadowDialog.getLatestDialog();
        // Picks the fourth choice, index 3, without a row view; its stored value is "3" and its
        // summary is "Today".
        choices.getListView().performItemClick(null, 3, 3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("3", prefs.getString("default_date_range_selection", null));
        assertEquals("Today", range.getSummary().toString());
    }

    @Test
    @Config(qualifiers = "xlarge-land")
    @SuppressWarnings("deprecation")
    public void notificationsPageOpensFromItsHeaderOnATablet() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ListView headers = activity.getListView();
        assertEquals(3, headers.getAdapter().getCount());
        headers.performItemClick(headers.getAdapter().getView(2, null, headers), 2, 2);
        shadowOf(Looper.getMainLooper()).idle();

        // The page the header opened is the first fragment of the framework fragment manager.
        PreferenceFragment page = (PreferenceFragment) activity.getFragmentManager().getFragments().get(0);
        ListView switches = (ListView) page.getView().findViewById(android.R.id.list);
        assertEquals(6, switches.getAdapter().getCount());
        assertTrue(switches.getAdapter().getItem(0) instanceof SwitchPreference);
        // One click on the first switch must leave its key stored as true.
        switches.performItemClick(switches.getAdapter().getView(0, null, switches), 0, 0);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity)
                .getBoolean("trigger_top_calls_contact_transition_enabled", false));
    }

    @Test
    public void callPulseIsKeptWithinOneToSixtySeconds() {
        Context context = RuntimeEnvironment.getApplication();
        SettingsActivity.setCallPulse(context, 30);
        assertEquals(30, SettingsActivity.getCallPulse(context));
        SettingsActivity.setCallPulse(context, 90);
        // Out-of-range values are clamped to the nearer bound: 90 gives 60, and 0 gives 1.
        assertEquals(60, SettingsActivity.getCallPulse(context));
        SettingsActivity.setCallPulse(context, 0);
        assertEquals(1, SettingsActivity.getCallPulse(context));
    }
}
