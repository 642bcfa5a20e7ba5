package com.torviren.quavero.phone;

import static com.torviren.quavero.TestPhone.contact;
import static com.torviren.quavero.TestPhone.text;
import static com.torviren.quavero.TestPhone.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.widget.ListView;
import android.widget.Spinner;

import com.torviren.quavero.PhoneHistory;
import com.torviren.quavero.R;
import com.torviren.quavero.TestPhone;
import com.torviren.quavero.util.DateUtils2;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Phone tab (TabbedActivity page 0) on a call log: Alice (Airtel) talks long, Bob (Vodafone) calls
 * often and briefly, Carol (Vodafone) made the single longest call, Dave (Airtel) three short calls.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneTabTest {
    private static final long HOUR = 3600000L;
    @Rule
    public final TestPhone phone = new TestPhone().served("in");
    private final Context context = RuntimeEnvironment.getApplication();
    private Activity tabs;

    @Before
    public void openPhoneTab() throws Exception {
        long now = System.currentTimeMillis();
        PhoneHistory.addContact(context, "Alice", "+919810012345");
        PhoneHistory.addContact(context, "Bob", "+919820012345");
        PhoneHistory.addContact(context, "Carol", "+919820054321");
        PhoneHistory.addContact(context, "Dave", "+919810099999");
        PhoneHistory.addCall(context, "+919810012345", now - HOUR, 600, 1);
        PhoneHistory.addCall(context, "+919810012345", now - 2 * HOUR, 360, 2);
        for (int i = 1; i <= 5; i++) {
            PhoneHistory.addCall(context, "+919820012345", now - 3 * HOUR - i * 60000, 60, 2);
        }
        PhoneHistory.addCall(context, "+919820054321", now - 4 * HOUR, 1200, 1);
        for (int i = 1; i <= 3; i++) {
            PhoneHistory.addCall(context, "+919810099999", now - 5 * HOUR - i * 60000, 30, 1);
        }
        tabs = TestPhone.openTab(context, 0);
        waitFor(() -> "Carol".equals(contact(tabs, R.id.topContact1)) && tabs.findViewById(R.id.topNetwork2).isShown());
    }

    private void assertTopContacts(String first, String second, String third) throws Exception {
        waitFor(() -> first.equals(contact(tabs, R.id.topContact1)) && second.equals(contact(tabs, R.id.topContact2)));
        assertEquals(third, contact(tabs, R.id.topContact3));
    }

    @Test
    public void ranksContactsSplitsNetworksAndFilters() throws Exception {
        // Talk time: Carol 20 min, Alice 16, Bob 5.
        assertTopContacts("Carol", "Alice", "Bob");
        assertEquals(DateUtils2.formatDuration(600), text(tabs, R.id.topContact2, R.id.incoming));
        assertEquals(DateUtils2.formatDuration(360), text(tabs, R.id.topContact2, R.id.outgoing));
        Spinner ranking = (Spinner) tabs.findViewById(R.id.topContactsSpinner);
        ranking.setSelection(1);
        // Most calls: Bob 5, Dave 3, Alice 2.
        assertTopContacts("Bob", "Dave", "Alice");
        ranking.setSelection(2);
        // Longest single calls: Carol's, then Alice's two.
        assertTopContacts("Carol", "Alice", "Alice");

        // Vodafone: Bob's 5 min out, Carol's 20 min in; Airtel: Alice's 6 min out, Alice's and Dave's 11.5 min in.
        assertEquals(DateUtils2.formatDuration(300), text(tabs, R.id.outgoingNetwork1));
        assertEquals(DateUtils2.formatDuration(1200), text(tabs, R.id.incomingNetwork1));
        assertEquals(DateUtils2.formatDuration(360), text(tabs, R.id.outgoingNetwork2));
        assertEquals(DateUtils2.formatDuration(690), text(tabs, R.id.incomingNetwork2));

        ranking.setSelection(0);
        // The longest calls showed one half of each row; talk time shows both again.
        waitFor(() -> "Bob".equals(contact(tabs, R.id.topContact3)));
        assertTrue(tabs.findViewById(R.id.topContact2).findViewById(R.id.outgoing_parent).isShown());
        assertTrue(tabs.findViewById(R.id.topContact3).findViewById(R.id.incoming_parent).isShown());
        shadowOf(tabs).clickMenuItem(R.id.menu_outgoing);
        // Outgoing talk time: Alice 6 min, Bob 5; Carol and Dave never called out.
        assertTopContacts("Alice", "Bob", null);
        shadowOf(tabs).clickMenuItem(R.id.menu_incoming);
        assertTopContacts("Carol", "Alice", "Dave");
    }

    @Test
    public void viewAllContactsAndContactGraph() throws Exception {
        tabs.findViewById(R.id.viewAllContacts).performClick();
        Activity all = TestPhone.openNext(Activity.class);
        ListView list = (ListView) all.findViewById(android.R.id.list);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        // The three first contacts head the list, Dave is its first row.
        assertEquals("Carol", contact(all, R.id.topContact1));
        assertEquals("Dave", text(list.getAdapter().getView(1, null, list), R.id.name));

        // A contact of the longest calls opens the graph of all its calls.
        ((Spinner) tabs.findViewById(R.id.topContactsSpinner)).setSelection(2);
        waitFor(() -> "Alice".equals(contact(tabs, R.id.topContact3)));
        tabs.findViewById(R.id.topContact2).performClick();
        Activity graph = TestPhone.openNext(Activity.class);
        waitFor(() -> DateUtils2.formatDuration(360).equals(text(graph, R.id.outgoing)));
        assertEquals("Alice", text(graph, R.id.name));
        assertEquals(DateUtils2.formatDuration(600), text(graph, R.id.incoming));
    }
}
