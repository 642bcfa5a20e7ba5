/*
 * Drives the user's own tariffs through their screens and checks the current-cycle bill that
 * TariffsFragment shows for each. setUp sets the country to "in" and records the start of the
 * billing cycle, and each test adds calls or SMS a few hours after that start. openList reaches
 * TariffsActivity through the settings entry. Each editor is started from the intent the screen
 * before asked to start, and closeEditor hands RESULT_OK back to the list so it recomputes before
 * bill() reads a row from mBillAdapter. The friends-and-family path pauses the editor, runs
 * FnfActivity and returns its result in lifecycle order. idle() is called after nearly every step
 * so that posted work reaches the main thread before the assertions.
 */
package com.torviren.quavero.tariff;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.torviren.quavero.DataRange;
import com.torviren.quavero.EditTariffActivity;
import com.torviren.quavero.PhoneHistory;
import com.torviren.quavero.R;
import com.torviren.quavero.SettingsActivity;
import com.torviren.quavero.TestPhone;
import com.torviren.quavero.TariffsActivity;
import com.torviren.quavero.database.UsageDatabase;
import com.torviren.quavero.tariff.TariffsFragment.TariffsBillAdapter.TariffBill;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/**
 * The user's own tariffs with their bills for the current billing cycle: the list screen, the
 * editor and the friends-and-family editor, each started by the intent the screen before sends.
 */
@RunWith(RobolectricTestRunner.class)
public class TariffsManualTest {

    /**
     * The same number serves as the contact, the call peer and the SMS peer, so a
     * friends-and-family entry for the contact matches the calls.
     */
    private static final String ALICE = "+919810012345";
    private static final long HOUR = 3600000L;
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * History placed at cycleStart plus a few hours falls inside the cycle the list bills.
     */
    private long cycleStart;
    /**
     * activity and list are set by openList, which every test calls before touching them.
     */
    private TariffsActivity activity;
    private TariffsFragment list;

    @Before
    public void setUp() {
        // This class has no TestPhone rule, so it sets the network country itself before any
        // history is added.
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso("in");
        PhoneHistory.install();
        cycleStart = DataRange.getBillingCycleCalendar(context).getTimeInMillis();
    }

    @Test
    public void tariffIsCreatedEditedDeletedAndUndoneWithItsBill() throws Exception {
        // Two SMS inside the current cycle, one and two hours after it starts.
        PhoneHistory.addSms(context, ALICE, cycleStart + HOUR, 2);
        PhoneHistory.addSms(context, ALICE, cycleStart + 2 * HOUR, 2);
        openList();

        // a new tariff with an SMS rate of 2.5 is billed 5.00 for the two SMS
        shadowOf(activity).clickMenuItem(R.id.menu_new);
        // The list only asks for the editor to be started, so the test takes that intent and
        // starts the editor itself.
        Intent edit = shadowOf(activity).getNextStartedActivityForResult().intent;
        EditTariffActivity editor = openEditor(edit);
        // Row 5 takes the SMS rate: 2 SMS at 2.5 make the 5.00 asserted below.
        setValue(editor, 5, "2.5");
        ((EditText) editor.findViewById(R.id.name)).setText("Talk more");
        // The done button sits in the action bar's custom view and saves the new tariff.
        editor.getSupportActionBar().getCustomView().findViewById(R.id.actionbar_done).performClick();
        closeEditor(edit);
        // Position 0 holds the tariff the list already had, so the new one is at position 1.
        assertEquals("Talk more", bill(1).name);
        assertEquals("5.00", bill(1).bill);

        // a line rent of 100 is added to it
        shadowOf(list.getListView()).performItemClick(1);
        edit = shadowOf(activity).getNextStartedActivityForResult().intent;
        editor = openEditor(edit);
        // Row 8 takes the line rent: 100 plus the 5.00 for the SMS gives 105.00.
        setValue(editor, 8, "100");
        // Leaving by back rather than done still keeps the change, as the 105.00 after closing
        // shows.
        editor.onBackPressed();
        closeEditor(edit);
        assertEquals("105.00", bill(1).bill);

        // deleted, the row leaves the list, and undo brings it back
        delete(1);
        // Only the row that was there before remains visible while the undo bar is up.
        assertEquals(1, list.mBillAdapter.getCount());
        activity.findViewById(R.id.undobar_button).performClick();
        assertEquals("105.00", bill(1).bill);

        // without undo, the tariff leaves the database once the undo bar hides
        delete(1);
        // Advancing the main looper by six seconds lets the undo bar time out, which is when the
        // deletion reaches the database.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        idle();
        assertEquals(View.GONE, activity.findViewById(R.id.undobar).getVisibility());
        // Only the other tariff is left in the Tariffs table.
        assertEquals(1, DatabaseUtils.queryNumEntries(UsageDatabase.getInstance(context).getReadableDatabase(), "Tariffs"));
        assertEquals(1, list.mBillAdapter.getCount());
    }

    @Test
    public void friendsAndFamilyNumbersChangeTheBill() throws Exception {
        PhoneHistory.addContact(context, "Alice", ALICE);
        // Two 120-second calls to Alice make 4 minutes in the current cycle.
        PhoneHistory.addCall(context, ALICE, cycleStart + HOUR, 120, CallLog.Calls.OUTGOING_TYPE);
        PhoneHistory.addCall(context, ALICE, cycleStart + 2 * HOUR, 120, CallLog.Calls.OUTGOING_TYPE);
        openList();

        // calls at 1.00 a minute: 4 minutes
        shadowOf(list.getListView()).performItemClick(0);
        Intent edit = shadowOf(activity).getNextStartedActivityForResult().intent;
        EditTariffActivity editor = openEditor(edit);
        // Rows 0 to 3 take the call rates of 1.00 a minute.
        for (int row = 0; row < 4; row++) {
            setValue(editor, row, "1");
        }
        // With row 4 at 60, the two 120-second calls bill as 4 minutes, giving the 4.00 below.
        setValue(editor, 4, "60");
        editor.onBackPressed();
        closeEditor(edit);
        assertEquals("4.00", bill(0).bill);

        // Alice at a friends-and-family rate of 0.50 a minute
        ActivityController<EditTariffActivity> screen = Robolectric.buildActivity(EditTariffActivity.class, edit).setup();
        addAlice(screen);
        screen.get().onBackPressed();
        closeEditor(edit);
        // The same 4 minutes at Alice's 0.50 give 2.00.
        assertEquals("2.00", bill(0).bill);
    }

    @Test
    public void newTariffKeepsItsFriendsAndFamily() throws Exception {
        PhoneHistory.addContact(context, "Alice", ALICE);
        PhoneHistory.addCall(context, ALICE, cycleStart + HOUR, 120, CallLog.Calls.OUTGOING_TYPE);
        openList();
        shadowOf(activity).clickMenuItem(R.id.menu_new);
        Intent edit = shadowOf(activity).getNextStartedActivityForResult().intent;
        ActivityController<EditTariffActivity> screen = Robolectric.buildActivity(EditTariffActivity.class, edit).setup();
        EditTariffActivity editor = screen.get();
        // The new editor's list must settle before a row can be clicked.
        idle();
        setValue(editor, 4, "60");
        addAlice(screen);
        ((EditText) editor.findViewById(R.id.name)).setText("Friends");
        editor.getSupportActionBar().getCustomView().findViewById(R.id.actionbar_done).performClick();
        closeEditor(edit);
        // 2 minutes to Alice at 0.50
        assertEquals("1.00", bill(1).bill);
    }

    /**
     * Adds Alice, the phone's first contact, at a friends-and-family rate of 0.50 a minute, in the
     * screen that covers the editor until its result comes back.
     */
    private static void addAlice(ActivityController<EditTariffActivity> screen) throws InterruptedException {
        // The editor's rows must be loaded before its last row, which opens the friends-and-family
        // editor, can be clicked.
        idle();
        EditTariffActivity editor = screen.get();
        ListView rows = editor.findViewById(android.R.id.list);
        // getView builds a fresh view of the last row, and clicking it runs that row's own
        // listener.
        rows.getAdapter().getView(rows.getCount() - 1, null, rows).performClick();
        Intent fnf = shadowOf(editor).getNextStartedActivityForResult().intent;
        // The editor is paused and stopped, as it would be when the friends-and-family screen
        // covers it.
        screen.pause().stop();
        FnfActivity fnfEditor = TestPhone.start(fnf);
        idle();
        // The rate dialog is already up once the friends-and-family screen has started and idled.
        AlertDialog rate = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) rate.findViewById(R.id.value)).setText("0.5");
        rate.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // After the rate, the screen asks for a contact, and the reply is contact id 1, the
        // phone's first contact.
        Intent pick = shadowOf(fnfEditor).getNextStartedActivityForResult().intent;
        shadowOf(fnfEditor).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, 1)));
        idle();
        // The editor restarts, takes the result and only then resumes, the order in which Android
        // delivers a result.
        screen.restart();
        shadowOf(editor).receiveResult(fnf, Activity.RESULT_OK, shadowOf(fnfEditor).getResultIntent());
        screen.resume();
        idle();
    }

    @SuppressWarnings("deprecation")
    @Test
    public void aNewTariffIsStoredOnceWhenItsEditorTurns() throws Exception {
        openList();
        // The count is taken before the menu click, so exactly one new row is expected afterwards.
        long tariffs = DatabaseUtils.queryNumEntries(UsageDatabase.getInstance(context).getReadableDatabase(), "Tariffs");
        shadowOf(activity).clickMenuItem(R.id.menu_new);
        ActivityController<EditTariffActivity> editor = Robolectric.buildActivity(EditTariffActivity.class,
                shadowOf(activity).getNextStartedActivityForResult().intent).setup();
        idle();
        // recreate() runs the editor through destroy and a fresh create on the same intent.
        editor.recreate();
        idle();
        assertEquals(tariffs + 1, DatabaseUtils.queryNumEntries(UsageDatabase.getInstance(context).getReadableDatabase(), "Tariffs"));
    }

    /**
     * Opens the list the way a user would, from the "my_tariffs" preference, and checks that this
     * entry targets TariffsActivity.
     */
    private void openList() throws InterruptedException {
        // through the entry of the settings' general screen
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Intent entry = settings.findPreference("my_tariffs").getIntent();
        assertEquals(TariffsActivity.class.getName(), entry.getComponent().getClassName());
        activity = Robolectric.buildActivity(TariffsActivity.class, entry).setup().get();
        // The tariffs list is the fragment placed in R.id.frame.
        list = (TariffsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.frame);
        idle();
    }

    private static EditTariffActivity openEditor(Intent intent) throws InterruptedException {
        // TestPhone.start starts the activity named by the intent, and the idle lets its rows
        // load.
        EditTariffActivity editor = TestPhone.start(intent);
        idle();
        return editor;
    }

    private void closeEditor(Intent intent) throws InterruptedException {
        idle();
        // The list gets RESULT_OK with no data for the editor's request, and this is what makes it
        // reload its bills.
        shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, null);
        idle();
    }

    /** Sets the value of the editor's row through its input dialog. */
    private static void setValue(EditTariffActivity editor, int row, String value) throws InterruptedException {
        // Clicking a row opens its input dialog, and the newest dialog is the one that gets the
        // value.
        shadowOf((ListView) editor.findViewById(android.R.id.list)).performItemClick(row);
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.value)).setText(value);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Long-presses the row and deletes it from the action mode. */
    private void delete(int position) throws InterruptedException {
        ListView rows = list.getListView();
        // Calls the long-click listener directly, with no row view, to start the action mode.
        rows.getOnItemLongClickListener().onItemLongClick(rows, null, position, rows.getItemIdAtPosition(position));
        // The delete item is fired through the action mode's menu, which the fragment keeps in
        // mMode.
        list.mMode.getMenu().performIdentifierAction(R.id.menu_action_delete, 0);
        idle();
    }

    private TariffBill bill(int position) {
        return (TariffBill) list.mBillAdapter.getItem(position);
    }

    /**
     * Twenty rounds of idling the main looper, with a 10 ms sleep between them, give work on other
     * threads time to post back before the next step.
     */
    private static void idle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
