package com.torviren.quavero;

import android.content.ContentValues;
import android.content.Context;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.Telephony;

import com.android.providers.PhoneProvider;
import com.torviren.quavero.database.UsageDatabase;

import org.robolectric.Robolectric;

import java.lang.reflect.Field;

/**
 * A phone's history for tests and the start: install() registers the stand-ins of the phone's
 * call log, SMS and contacts providers (stubs/ PhoneProvider); the add methods put rows in them,
 * which notifies the app's observers as on a phone. install() also forgets the database helper
 * of the previous test, since each test is a new start of the app.
 */
public class PhoneHistory {

    public static void install() {
        forgetDatabase();
        Robolectric.setupContentProvider(PhoneProvider.class, CallLog.AUTHORITY);
        Robolectric.setupContentProvider(PhoneProvider.class, "sms");
        Robolectric.setupContentProvider(PhoneProvider.class, ContactsContract.AUTHORITY);
    }

    /**
     * Each test starts a new application, as a new process does, so the database helper of the
     * previous test is closed and forgotten.
     */
    static void forgetDatabase() {
        try {
            Field instance = UsageDatabase.class.getDeclaredField("instance");
            instance.setAccessible(true);
            UsageDatabase previous = (UsageDatabase) instance.get(null);
            if (previous != null) {
                previous.close();
                instance.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** type: CallLog.Calls.INCOMING_TYPE (1), OUTGOING_TYPE (2) or MISSED_TYPE (3). */
    public static void addCall(Context context, String number, long date, int durationSeconds, int type) {
        ContentValues values = new ContentValues();
        values.put(CallLog.Calls.NUMBER, number);
        values.put(CallLog.Calls.DATE, date);
        values.put(CallLog.Calls.DURATION, durationSeconds);
        values.put(CallLog.Calls.TYPE, type);
        context.getContentResolver().insert(CallLog.Calls.CONTENT_URI, values);
    }

    /** type: 1 received (inbox), 2 sent. */
    public static void addSms(Context context, String address, long date, int type) {
        ContentValues values = new ContentValues();
        values.put("address", address);
        values.put("date", date);
        values.put("type", type);
        context.getContentResolver().insert(Telephony.Sms.CONTENT_URI, values);
    }

    public static void addContact(Context context, String name, String number) {
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Contacts.DISPLAY_NAME, name);
        values.put(ContactsContract.PhoneLookup.NUMBER, number);
        values.put(ContactsContract.Contacts.LOOKUP_KEY, "lookup-" + number);
        context.getContentResolver().insert(ContactsContract.Contacts.CONTENT_URI, values);
    }
}
