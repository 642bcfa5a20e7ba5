/*
 * Runs a loop that takes one pending lookup at a time from the shared
 * ContactsTable.pendingRequests. It refreshes that number, and every Contacts row sharing its
 * normalized form, through updateContact. It posts message 1 to the table's handler once the queue
 * runs dry after at least one update returned true. The queue is synchronized on itself, and the
 * thread also waits on it as a monitor; an interrupt while waiting ends the thread.
 */
package com.torviren.quavero.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.torviren.quavero.util.UriUtils;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.Iterator;

/**
 * A background thread that updates cached contact information for
 * recently queried numbers.
 */
class QueryThread extends Thread {
    final ContactsTable contactsTable;

    public QueryThread(ContactsTable contactsTable) {
        super("ContactsTable.QueryThread");
        this.contactsTable = contactsTable;
    }

    @Override
    public void run() {
        final SQLiteDatabase db = contactsTable.databaseHelper.getWritableDatabase();

        boolean queryPerformed = false;
        while (true) {
            ContactKey pending = null;
            // Only the removal happens under the lock, so producers are not held up while lookups
            // run.
            synchronized (contactsTable.pendingRequests) {
                // Pull a single request from the Queue
                if (!contactsTable.pendingRequests.isEmpty()) {
                    Iterator<ContactKey> iterator = contactsTable.pendingRequests.iterator();
                    // The iterator's first element is taken; which one that is depends on the
                    // collection behind pendingRequests.
                    pending = iterator.next();
                    iterator.remove();
                }
            }

            if (pending != null) {
                // The flag remembers that some update returned true since the last message.
                queryPerformed |= contactsTable.updateContact(pending.key, pending.contact);

                // Perform lookup on related entries, too: the other numbers with the same
                // normalized form, which is E.164 for a number that parses.
                Phonenumber.PhoneNumber number = new Phonenumber.PhoneNumber();
                // Example: a key that parses to country code 44 and national number 2079460000 is
                // searched as +442079460000, and a key that does not parse is searched as itself.
                String normalized = contactsTable.parseNumber(pending.key, number)
                        ? PhoneNumberUtil.getInstance().format(number, PhoneNumberUtil.PhoneNumberFormat.E164) : pending.key;
                Cursor cursor;
                try {
                    // The key's own row is excluded, since it was just updated above.
                    cursor = db.query("Contacts", ContactsTable.lookupColumns,
                            "normalized_number = ? AND original_number != ?", new String[]{normalized, pending.key}, null, null, null);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                    cursor = null;
                } catch (SQLiteException e) {
                    e.printStackTrace();
                    cursor = null;
                }
                // A failed query skips only the related rows, and the loop goes on.
                if (cursor != null) {
                    try {
                        final int lookupUriIndex = cursor.getColumnIndexOrThrow("lookup_uri");
                        final int displayNameIndex = cursor.getColumnIndexOrThrow("display_name");
                        final int contactNumberIndex = cursor.getColumnIndexOrThrow("contact_number");
                        final int photoIdIndex = cursor.getColumnIndexOrThrow("photo_id");
                        final int originalNumberIndex = cursor.getColumnIndexOrThrow("original_number");
                        while (cursor.moveToNext()) {
                            ContactInfo contact = new ContactInfo();
                            contact.uri = UriUtils.parseUri(cursor.getString(lookupUriIndex));
                            contact.displayName = cursor.getString(displayNameIndex);
                            contact.label = cursor.getString(contactNumberIndex);
                            // photo_id is carried in the timestamp field, as ContactsCursor does.
                            contact.timestamp = cursor.getLong(photoIdIndex);
                            // Each related row is looked up under its own number, against what it holds.
                            queryPerformed |= contactsTable.updateContact(cursor.getString(originalNumberIndex), contact);
                        }
                    } finally {
                        cursor.close();
                    }
                }
            } else {
                if (queryPerformed) {
                    // Sent once per drained queue rather than once per update.
                    contactsTable.handler.sendEmptyMessage(1);
                    queryPerformed = false;
                }
                try {
                    synchronized (contactsTable.pendingRequests) {
                        // Waits at most a second; a notify on the queue wakes it sooner, and the
                        // queue is checked again after each wake.
                        contactsTable.pendingRequests.wait(1000);
                    }
                } catch (InterruptedException e) {
                    // Interrupted: stop the thread
                    return;
                }
            }
        }
    }
}
