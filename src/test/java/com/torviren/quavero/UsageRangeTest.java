/*
 * Checks that the range spinner and the custom range editor of the usage tabs change which
 * contacts the phone tab shows in its top slots. Alice's only call lies three days back and Bob's
 * lies in today, so each range can be told apart by which contact is listed, if any. The tab
 * reloads in the background after each choice, so every check runs through TestPhone.waitFor,
 * which idles the main looper until the slots match.
 */
package com.torviren.quavero;

import static com.torviren.quavero.TestPhone.contact;
import static com.torviren.quavero.TestPhone.waitFor;

import android.content.Context;
import android.support.v4.app.FragmentActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

/**
 * The range spinner of TabbedActivity and its custom range editor choose what the usage tabs show:
 * Alice called three days ago, Bob today.
 */
@RunWith(RobolectricTestRunner.class)
public class UsageRangeTest {
    @Rule
    public final TestPhone phone = new TestPhone().served("in");
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void rangeSpinnerAndCustomRangeChooseTheCalls() throws Exception {
        Calendar day = Calendar.getInstance();
        PhoneHistory.addContact(context, "Alice", "+919810012345");
        PhoneHistory.addContact(context, "Bob", "+919820012345");
        // Bob's call is one minute before now; day still holds now here, so it can be moved back
        // for Alice next.
        PhoneHistory.addCall(context, "+919820012345", day.getTimeInMillis() - 60000, 120, 2);
        // The same Calendar is shifted in place through the test: here to three days ago for
        // Alice's call, later one day further back and then two days forward.
        day.add(Calendar.DATE, -3);
        PhoneHistory.addCall(context, "+919810012345", day.getTimeInMillis(), 600, 1);
        TabbedActivity tabs = TestPhone.openTab(context, 0);
        // With no range chosen yet both calls count, Alice in the first slot and Bob in the
        // second.
        waitFor(() -> "Alice".equals(contact(tabs, R.id.topContact1)) && "Bob".equals(contact(tabs, R.id.topContact2)));

        // Today (DayRange): Bob alone.
        tabs.actionBarSpinner.setSelection(3);
        // contact returns null for a hidden slot, so a null second slot means Bob is the only
        // contact left.
        waitFor(() -> "Bob".equals(contact(tabs, R.id.topContact1)) && contact(tabs, R.id.topContact2) == null);

        // A custom range from four to two days ago: Alice alone.
        tabs.actionBarSpinner.setSelection(5);
        // Clicking the subtitle of the custom row's drop-down view opens the range editor;
        // openNext then builds the screen the app started.
        tabs.spinnerAdapter.getDropDownView(5, null, tabs.actionBarSpinner).findViewById(R.id.subtitle).performClick();
        FragmentActivity editor = TestPhone.openNext(FragmentActivity.class);
        CustomDateRangeFragment range = (CustomDateRangeFragment) editor.getSupportFragmentManager().findFragmentById(R.id.frame);
        // Three days ago minus one gives four days ago as the start.
        day.add(Calendar.DATE, -1);
        range.fromDateListener.onDateSet(null, day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DATE));
        // Four days ago plus two gives two days ago as the end, so Alice's call is inside the
        // range and Bob's call of today is outside.
        day.add(Calendar.DATE, 2);
        range.toDateListener.onDateSet(null, day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DATE));
        // OK hands the range back to the tabs screen, which reloads its contacts.
        editor.findViewById(R.id.ok).performClick();
        waitFor(() -> "Alice".equals(contact(tabs, R.id.topContact1)) && contact(tabs, R.id.topContact2) == null);
    }
}
