package com.torviren.quavero.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.provider.ContactsContract;

import com.torviren.quavero.PhoneHistory;
import com.torviren.quavero.SettingsActivity;
import com.torviren.quavero.TestPhone;
import com.torviren.quavero.util.CarrierDatabaseCheck;
import com.torviren.quavero.util.SqlExpression;
import com.torviren.quavero.util.SqlSelectBuilder;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ContactsCarrierLookupTest {

    @Rule
    public final TestPhone phone = new TestPhone().served("pk");
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void numbersGetTheirCarriersFromTheServerAndSmsCountByNetwork() throws Exception {
        PhoneHistory.addCall(context, "03001234567", 1700000000000L, 20, 2);
        PhoneHistory.addSms(context, "03111234567", 1700000001000L, 1);
        PhoneHistory.addSms(context, "03111234567", 1700000002000L, 2);
        PhoneHistory.addSms(context, "03001234567", 1700000003000L, 2);
        UsageDatabase db = UsageDatabase.getInstance(context);
        db.getWritableDatabase();
        // A user id is set before loading, as TestPhone.openTab also does.
        SettingsActivity.setUserId(context, "user");

        final List<String> heard = new ArrayList<String>();
        // The listener's record is checked right after load returns, with no waiting, so the test
        // expects the lookups to finish inside load.
        db.contactsTable.load(new RangeListener() {
            public void onProgress(int index, int total) {
            }

            public void onItemProcessed(int index, int total) {
                heard.add(index + " of " + total);
            }

            public void onFailure(int index, int total) {
                heard.add("failed");
            }
        });

        // Two distinct numbers give a total of two, with exactly one item callback, at index two,
        // and no failure.
        assertEquals("[2 of 2]", heard.toString());
        Cursor contacts = db.getReadableDatabase().rawQuery(
                "SELECT carrier_name FROM Contacts ORDER BY normalized_number", null);
        // Ordering by normalized number puts the 0300 number before the 0311 number.
        contacts.moveToFirst();
        assertEquals("Mobilink", contacts.getString(0));
        contacts.moveToNext();
        assertEquals("Zong", contacts.getString(0));
        contacts.close();
        // The contacts hold two carriers, so the phone is not treated as single-carrier.
        assertFalse(CarrierDatabaseCheck.isSingleCarrier(context));

        // Counts the SMS rows per carrier, most first.
        Cursor smsByNetwork = SqlSelectBuilder.create().addColumn("carrier_name")
                .addExpression(SqlExpression.count("*").alias("total"))
                .fromTable(db.smsTable).groupBy("carrier_name").orderByDesc("total")
                .query(db.getReadableDatabase());
        smsByNetwork.moveToFirst();
        // The 0311 number sent two of the messages and the 0300 number one, so Zong leads with
        // two.
        assertEquals("Zong", smsByNetwork.getString(0));
        assertEquals(2, smsByNetwork.getInt(1));
        smsByNetwork.moveToNext();
        assertEquals("Mobilink", smsByNetwork.getString(0));
        assertEquals(1, smsByNetwork.getInt(1));
        smsByNetwork.close();

        // New messages while the app runs: from a known number written another way, from a sender ID
        PhoneHistory.addSms(context, "+92 300 1234567", 1700000004000L, 1);
        PhoneHistory.addSms(context, "JAZZ", 1700000005000L, 1);
        // Refreshing reads the two new messages from the provider into the SMS table.
        db.smsTable.refresh();
        String carrierQuery = "SELECT carrier_name FROM SMS_view WHERE address = ?";
        // The spaced international form belongs to the 0300 number, so it shares that number's
        // carrier.
        assertEquals("Mobilink", DatabaseUtils.stringForQuery(db.getReadableDatabase(), carrierQuery, new String[]{"+92 300 1234567"}));
        // A sender ID is not a phone number and gets no carrier of its own.
        assertEquals("Unknown", DatabaseUtils.stringForQuery(db.getReadableDatabase(), carrierQuery, new String[]{"JAZZ"}));
    }

    @Test
    public void aNewFormOfANumberRefreshesTheNameThatItsOtherFormsKeep() throws Exception {
        // The contact is stored in the plain international form while the call uses the spaced
        // form.
        PhoneHistory.addContact(context, "Ali", "+923001234567");
        PhoneHistory.addCall(context, "+92 300 1234567", 1700000000000L, 20, 2);
        UsageDatabase db = UsageDatabase.getInstance(context);
        db.callsTable.refresh();
        String nameQuery = "SELECT display_name FROM Contacts WHERE original_number = ?";
        String[] firstForm = {"+92 300 1234567"};
        // Walking the contacts sets off the name lookup, which finishes in the background, so the
        // check waits for it.
        showContacts(db);
        TestPhone.waitFor(() -> "Ali".equals(DatabaseUtils.stringForQuery(db.getReadableDatabase(), nameQuery, firstForm)));
        // Ali is renamed: the first form, already looked up, keeps the old name until another form is
        ContentValues renamed = new ContentValues();
        renamed.put(ContactsContract.Contacts.DISPLAY_NAME, "Ali Khan");
        // The update has no selection, so it renames every contact; Ali is the only one.
        context.getContentResolver().update(ContactsContract.Contacts.CONTENT_URI, renamed, null, null);
        // The 0300 form is a third way of writing Ali's number, not yet seen by the table.
        PhoneHistory.addCall(context, "03001234567", 1700000001000L, 20, 2);
        db.callsTable.refresh();
        showContacts(db);
        // The first form's row takes the new name only after the new form has been looked up.
        TestPhone.waitFor(() -> "Ali Khan".equals(DatabaseUtils.stringForQuery(db.getReadableDatabase(), nameQuery, firstForm)));
    }

    /** Walks the contacts as a list showing them does. */
    private static void showContacts(UsageDatabase db) {
        // All rows in the default order, as a list with no filter would ask for them.
        Cursor contacts = db.contactsTable.query2(null, null, null, null, null, null, null);
        // The loop body is empty: only moving through the rows matters.
        while (contacts.moveToNext()) {
        }
        contacts.close();
    }
}
