/*
 * Drains ContactsTable.pendingValues, applying each entry as an update of the Contacts rows that
 * originalNumberWhere selects with the entry's key. All updates of a batch run inside one
 * transaction. When the map is empty it commits, waits on the map until notified, and opens a new
 * transaction.
 */
package com.torviren.quavero.database;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.util.Iterator;
import java.util.Map;

/**
 * Updates contact-values in the background.
 */
class UpdateThread extends Thread {
    final ContactsTable contactsTable;

    public UpdateThread(ContactsTable contactsTable) {
        super("ContactsTable.UpdateThread");
        this.contactsTable = contactsTable;
    }

    @Override
    public void run() {
        final SQLiteDatabase db = contactsTable.databaseHelper.getWritableDatabase();
        db.beginTransaction();
        while (true) {
            ContentValues values = null;
            String[] whereArgs = null;
            // One entry is removed under the map's lock, and the update itself runs outside it.
            synchronized (contactsTable.pendingValues) {
                if (!contactsTable.pendingValues.isEmpty()) {
                    Iterator<Map.Entry<String, ContentValues>> iterator = contactsTable.pendingValues.entrySet().iterator();
                    Map.Entry<String, ContentValues> entry = iterator.next();
                    iterator.remove();
                    values = entry.getValue();
                    whereArgs = new String[] { entry.getKey() };
                }
            }

            if (values != null) {
                try {
                    // A failed update is only printed; the batch goes on and is still committed.
                    db.update("Contacts", values, ContactsTable.originalNumberWhere, whereArgs);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (SQLiteException e) {
                    e.printStackTrace();
                }
            } else {
                // Marking success before endTransaction commits every update of this batch that
                // went through.
                db.setTransactionSuccessful();
                db.endTransaction();

                try {
                    synchronized (contactsTable.pendingValues) {
                        // Don't wait if there are any new values
                        if (contactsTable.pendingValues.isEmpty()) {
                            contactsTable.pendingValues.wait();
                        }
                    }
                } catch (InterruptedException e) {
                    // An interrupt ends the loop after the commit, so no transaction is left open.
                    break;
                }
                db.beginTransaction();
            }
        }
    }
}
