package com.torviren.quavero;

import android.content.ContentValues;
import android.content.Context;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.Telephony;

import com.android.providers.PhoneProvider;

import org.robolectric.Robolectric;

/**
 * A phone's history for tests and the start: install() registers the stand-ins of the phone's
 * call log, SMS and contacts providers (stubs/ PhoneProvider); the add methods put rows in them,
 * which notifies the app's observers as on a phone.
 */
public class PhoneHistory {

    public static void install() {
        Robolectric.setupContentProvider(PhoneProvider.class, CallLog.AUTHORITY);
        Robolectric.setupContentProvider(PhoneProvider.class, "sms");
        Robolectric.setupContentProvider(PhoneProvider.class, ContactsContract.AUTHORITY);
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
