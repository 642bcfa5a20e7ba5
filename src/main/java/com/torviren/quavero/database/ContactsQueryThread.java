/*
 * Runs a full query over the contacts table on a background thread, steps through every returned
 * row and closes the cursor. IllegalStateException and SQLiteException are printed and then
 * swallowed, so the thread ends quietly.
 */
package com.torviren.quavero.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteException;

class ContactsQueryThread extends Thread {

    /**
     * Expands to "lookup_uri IS NULL DESC, lookup_uri": rows with no lookup_uri come first, the
     * rest follow in lookup_uri order.
     */
    private final String sortOrder = String.format("%s IS NULL DESC, %<s", "lookup_uri");

    final ContactsTable table;

    ContactsQueryThread(ContactsTable table) {
        this.table = table;
    }

    @Override
    public void run() {

        try {
            final Cursor cursor = table.query2(null, null, null, null, null, sortOrder, null);

            try {
                while (cursor.moveToNext()) {

                    // Walk every row so the whole result is read.
                }
            } finally {
                cursor.close();
            }
        } catch (IllegalStateException e) {

            e.printStackTrace();
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
    }
}
