/*
 * Runs ContactsTable.updateUnknownCarriers off the calling thread, with the database and id set
 * given at construction and false as the last argument.
 */
package com.torviren.quavero.database;

import android.database.sqlite.SQLiteDatabase;

import java.util.Set;

class ContactsUpdateThread extends Thread {

    final ContactsTable table;
    final SQLiteDatabase database;
    final Set ids;

    ContactsUpdateThread(ContactsTable table, SQLiteDatabase database, Set ids) {

        this.table = table;
        this.database = database;
        this.ids = ids;
    }

    @Override
    public void run() {
        table.updateUnknownCarriers(database, ids, false);
    }
}
