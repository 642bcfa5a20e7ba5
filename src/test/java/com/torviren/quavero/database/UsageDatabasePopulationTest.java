/*
 * Checks that the usage database fills its calls and SMS tables from the phone's call log and
 * inbox. It also checks that an upgrade from schema version 1 builds the total-traffic table.
 * setUp writes one history for every test: a contact, four calls and three messages. The local
 * numbers in it are turned into international form using the country ISO "pk". Queries are built
 * with SqlSelectBuilder or the app's query classes over the window day to day + 10000 ms, which
 * holds every entry.
 */
package com.torviren.quavero.database;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.telephony.TelephonyManager;

import com.torviren.quavero.PhoneHistory;
import com.torviren.quavero.SettingsActivity;
import com.torviren.quavero.queries.CallDurationQuery;
import com.torviren.quavero.queries.SmsCountQuery;
import com.torviren.quavero.util.SqlExpression;
import com.torviren.quavero.util.SqlSelectBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UsageDatabasePopulationTest {

    /**
     * A fixed time in milliseconds. Every call and message is placed a few seconds after it, so
     * all of them fall in the queries' window.
     */
    private static final long day = 1700000000000L;
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // The network country decides how numbers without a country code are normalized; the test
        // expects 03001234567 to become +923001234567.
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso("pk");
        PhoneHistory.install();
        PhoneHistory.addContact(context, "Alice", "+92 300 1234567");
        // The same number is written two ways here and on the next line, and both calls must land
        // in one group.
        PhoneHistory.addCall(context, "03001234567", day, 61, 2);
        PhoneHistory.addCall(context, "+923001234567", day + 1000, 30, 1);
        PhoneHistory.addCall(context, "03217654321", day + 2000, 10, 2);
        PhoneHistory.addCall(context, "03217654321", day + 3000, 0, 3);
        PhoneHistory.addSms(context, "03001234567", day + 4000, 1);
        PhoneHistory.addSms(context, "03001234567", day + 5000, 2);
        PhoneHistory.addSms(context, "03217654321", day + 6000, 2);
    }

    @Test
    public void callLogAndInboxFillTheTablesJoinedToContacts() {
        UsageDatabase db = UsageDatabase.getInstance(context);

        // One row per normalized number, with the largest summed duration first.
        Cursor calls = SqlSelectBuilder.create().addColumn("display_name").addColumn("normalized_number")
                .addExpression(SqlExpression.sum("duration").alias("total"))
                .fromTable(db.callsTable).groupBy("normalized_number").orderByDesc("total")
                .query(db.getReadableDatabase());
        assertEquals(2, calls.getCount());
        calls.moveToFirst();
        assertEquals("Alice", calls.getString(0));
        assertEquals("+923001234567", calls.getString(1));
        // 61 + 30 seconds, from the two spellings of the contact's number.
        assertEquals(91, calls.getLong(2));
        calls.moveToNext();
        // The number with no contact has no display name, and its calls sum to 10 + 0.
        assertEquals(null, calls.getString(0));
        assertEquals("+923217654321", calls.getString(1));
        assertEquals(10, calls.getLong(2));
        calls.close();

        // Grouped by message type and ordered by it: type 1 has one message and type 2 has two.
        Cursor sms = SmsCountQuery.buildSmsCountQuery(context, String.valueOf(day), String.valueOf(day + 10000))
                .orderByAsc("type").query(db.getReadableDatabase());
        assertEquals(2, sms.getCount());
        sms.moveToFirst();
        assertEquals(1, sms.getLong(sms.getColumnIndex("totalSms")));
        sms.moveToNext();
        assertEquals(2, sms.getLong(sms.getColumnIndex("totalSms")));
        sms.close();
    }

    @Test
    public void callDurationsAreRoundedUpToThePulse() {
        // A 60-second pulse bills each started minute whole.
        SettingsActivity.setCallPulse(context, 60);
        UsageDatabase db = UsageDatabase.getInstance(context);

        Cursor sums = CallDurationQuery.buildDurationSumQuery(context, String.valueOf(day), String.valueOf(day + 10000))
                .orderByAsc("type").query(db.getReadableDatabase());
        sums.moveToFirst();
        // Type 1: the 30-second call is billed as 60.
        assertEquals(60, sums.getLong(sums.getColumnIndex("durationSum")));
        sums.moveToNext();
        // Type 2: 61 seconds round up to 120 and 10 seconds to 60, giving 180.
        assertEquals(180, sums.getLong(sums.getColumnIndex("durationSum")));
        sums.close();
    }

    @Test
    public void theMobileBytesTableIsMadeWholeWhenUpgradingFromTheFirstVersion() {
        // SQLiteDatabase.create(null) gives an empty in-memory database, so the upgrade from 1 to
        // 5 must build the table and all its columns from nothing.
        SQLiteDatabase first = SQLiteDatabase.create(null);
        UsageDatabase.getInstance(context).mobileBytesTable.onUpgrade(first, 1, 5);
        Cursor columns = first.rawQuery("PRAGMA table_info(TotalInternetUsage)", null);
        assertEquals(10, columns.getCount());
        columns.close();
    }
}
