/*
 * Drives the SMS tab on a fixed inbox built in openSmsTab. It checks the hourly chart, top
 * contacts, network split, received ranking, view-all screens and contact graph. Views fill in
 * from background loaders, so each check first polls with waitFor. The last test drives two
 * CursorLoaders made by ViewAllSmsLoaderCallbacks, holding a transaction so that one load is
 * cancelled while it runs. It then checks that the cursor the newer load returned stays open.
 * aLoadRuns spots a running load by scanning every thread's stack for loadCursor.
 */
package com.torviren.quavero.sms;

import static com.torviren.quavero.TestPhone.contact;
import static com.torviren.quavero.TestPhone.text;
import static com.torviren.quavero.TestPhone.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.widget.ListView;

import com.torviren.quavero.CursorLoader;
import com.torviren.quavero.PhoneHistory;
import com.torviren.quavero.R;
import com.torviren.quavero.TestPhone;
import com.torviren.quavero.database.UsageDatabase;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * SMS tab (TabbedActivity page 1): at 9 o'clock Alice (Airtel) received 3 and Carol (Vodafone) 2
 * messages; at 15 o'clock Alice sent 2, Bob (Vodafone) sent 6 and Dave (Airtel) received 1.
 */
@RunWith(RobolectricTestRunner.class)
public class SmsTabTest {
    @Rule
    public final TestPhone phone = new TestPhone().served("in");
    private final Context context = RuntimeEnvironment.getApplication();
    private Activity tabs;

    /**
     * Today at the given hour and minute 10. Seconds and milliseconds stay as they are now, so a
     * message up to 5 s later still falls in the same hour.
     */
    private static long today(int hour) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, 10);
        return calendar.getTimeInMillis();
    }

    /**
     * Messages are one second apart, so each has its own time.
     */
    private void addSms(String number, int hour, int type, int count) {
        for (int i = 0; i < count; i++) {
            PhoneHistory.addSms(context, number, today(hour) + i * 1000, type);
        }
    }

    @Before
    public void openSmsTab() throws Exception {
        PhoneHistory.addContact(context, "Alice", "+919810012345");
        PhoneHistory.addContact(context, "Bob", "+919820012345");
        PhoneHistory.addContact(context, "Carol", "+919820054321");
        PhoneHistory.addContact(context, "Dave", "+919810099999");
        addSms("+919810012345", 9, 1, 3);
        addSms("+919810012345", 15, 2, 2);
        addSms("+919820012345", 15, 2, 6);
        addSms("+919820054321", 9, 1, 2);
        addSms("+919810099999", 15, 1, 1);
        tabs = TestPhone.openTab(context, 1);
        // Waits for the top row and the second network row before any test reads them.
        waitFor(() -> "Bob".equals(contact(tabs, R.id.topContact1)) && tabs.findViewById(R.id.topNetwork2).isShown());
    }

    private String messages(int count) {
        return context.getResources().getQuantityString(R.plurals.messages, count, count);
    }

    /** The chart's bars by hour, as "sent/received". */
    private static List<String> hours(Intent zoom) {
        // Reads the bars out of the parcelable's toString. Each bar has a total and either null
        // sections or two values, taken as sent then received and cut to integers.
        Matcher bar = Pattern.compile("mTotal:[0-9.]+ mSections:(null|\\[value:([0-9.]+), value:([0-9.]+)\\])")
                .matcher(zoom.getExtras().getParcelable("bars").toString());
        List<String> hours = new ArrayList<String>();
        while (bar.find()) {
            // A bar with null sections counts as 0/0.
            hours.add(bar.group(2) == null ? "0/0" : (int) Float.parseFloat(bar.group(2)) + "/" + (int) Float.parseFloat(bar.group(3)));
        }
        return hours;
    }

    @Test
    public void countsByHourContactAndNetwork() throws Exception {
        tabs.findViewById(R.id.dayNightChart).performClick();
        List<String> hours = hours(shadowOf(tabs).getNextStartedActivity());
        // One bar for each hour of the day.
        assertEquals(24, hours.size());
        // 9 o'clock: 3 + 2 received and nothing sent.
        assertEquals("0/5", hours.get(9));
        // 15 o'clock: 2 + 6 sent and 1 received.
        assertEquals("8/1", hours.get(15));
        assertEquals("0/0", hours.get(12));

        // Ranked by messages both ways: Bob 6, Alice 3 + 2 = 5, Carol 2, Dave 1.
        assertEquals("Alice", contact(tabs, R.id.topContact2));
        assertEquals("Carol", contact(tabs, R.id.topContact3));
        assertEquals(messages(3), text(tabs, R.id.topContact2, R.id.incoming));
        assertEquals(messages(2), text(tabs, R.id.topContact2, R.id.outgoing));
        // Vodafone: 6 sent, 2 received; Airtel: 2 sent, 4 received.
        assertEquals("6", text(tabs, R.id.outgoingNetwork1));
        assertEquals("2", text(tabs, R.id.incomingNetwork1));
        assertEquals("2", text(tabs, R.id.outgoingNetwork2));
        assertEquals("4", text(tabs, R.id.incomingNetwork2));

        // Ranked by messages received only: Alice 3, Carol 2, Dave 1; Bob received none.
        shadowOf(tabs).clickMenuItem(R.id.menu_received);
        waitFor(() -> "Alice".equals(contact(tabs, R.id.topContact1)) && "Dave".equals(contact(tabs, R.id.topContact3)));
        assertEquals("Carol", contact(tabs, R.id.topContact2));
    }

    @Test
    public void viewAllListsAndContactGraph() throws Exception {
        tabs.findViewById(R.id.viewAllContacts).performClick();
        Activity all = TestPhone.openNext(Activity.class);
        ListView list = (ListView) all.findViewById(android.R.id.list);
        // The adapter has two rows, and position 1 holds the fourth contact; the top three are
        // read through topContact1 and the rows beside it.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        assertEquals("Bob", contact(all, R.id.topContact1));
        assertEquals("Dave", text(list.getAdapter().getView(1, null, list), R.id.name));

        tabs.findViewById(R.id.viewAllNetworks).performClick();
        Activity networks = TestPhone.openNext(Activity.class);
        // Network 1 sent 6 and network 2 received 4, as on the tab.
        waitFor(() -> "6".equals(text(networks, R.id.outgoingNetwork1)));
        assertEquals("4", text(networks, R.id.incomingNetwork2));

        // The second top contact's graph counts 2 sent and 3 received.
        tabs.findViewById(R.id.topContact2).performClick();
        Activity graph = TestPhone.openNext(Activity.class);
        waitFor(() -> context.getString(R.string.x_sms, 2).equals(text(graph, R.id.outgoing)));
        assertEquals("Alice", text(graph, R.id.name));
        assertEquals(context.getString(R.string.x_sms, 3), text(graph, R.id.incoming));
    }

    /** A load of the list that is cancelled (its screen closed) ends after a newer one has cached the same rows. */
    @Test
    public void aCancelledLoadLeavesTheRowsThatANewerListShowsOpen() throws Exception {
        tabs.findViewById(R.id.viewAllContacts).performClick();
        FragmentActivity all = TestPhone.openNext(FragmentActivity.class);
        ViewAllSmsFragment fragment = (ViewAllSmsFragment) all.getSupportFragmentManager().findFragmentById(R.id.frame);
        // Waits for the list's own load to finish, so that no stray loadCursor frame makes
        // aLoadRuns true too early.
        waitFor(() -> fragment.getListAdapter() != null && fragment.getListAdapter().getCount() == 1 && !aLoadRuns());
        // Two loaders for the same list, made directly from the callbacks so the test starts and
        // stops each one itself.
        CursorLoader cancelled = (CursorLoader) new ViewAllSmsLoaderCallbacks(fragment).onCreateLoader(0, Bundle.EMPTY);
        CursorLoader newer = (CursorLoader) new ViewAllSmsLoaderCallbacks(fragment).onCreateLoader(0, Bundle.EMPTY);
        // the database is busy, so the first load waits for it until it has been cancelled
        SQLiteDatabase db = UsageDatabase.getInstance(context).getWritableDatabase();
        // The transaction is held on the test thread, so a query run later on this same thread is
        // not kept waiting by it.
        db.beginTransaction();
        cancelled.forceLoad();
        // Waits until the background thread is inside loadCursor, so the reset below cancels a
        // load in progress rather than one not yet started.
        waitFor(SmsTabTest::aLoadRuns);
        cancelled.reset();
        // Runs on the test thread while the first load is still blocked, so the newer rows exist
        // before the cancelled load ends.
        Cursor shown = newer.loadInBackground();
        // Ending without setTransactionSuccessful rolls back, with nothing written, and frees the
        // waiting load.
        db.endTransaction();
        waitFor(() -> !aLoadRuns());
        // Idling delivers whatever the cancelled load posts to the main thread before the cursor
        // is checked.
        shadowOf(Looper.getMainLooper()).idle();
        // The end of the cancelled load must not close the cursor the newer load returned.
        assertFalse(shown.isClosed());
    }

    private static boolean aLoadRuns() {
        // Any thread whose stack has a frame named loadCursor counts as a running load.
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getMethodName().equals("loadCursor")) {
                    return true;
                }
            }
        }
        return false;
    }
}
