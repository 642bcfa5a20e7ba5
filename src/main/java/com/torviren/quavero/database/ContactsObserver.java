/*
 * Reacts to every content change reported on the given handler, whether or not it is a
 * self-change, by asking ContactsTable to start its refresh thread.
 */
package com.torviren.quavero.database;

import android.database.ContentObserver;
import android.os.Handler;

class ContactsObserver extends ContentObserver {

    final ContactsTable table;

    ContactsObserver(ContactsTable table, Handler handler) {

        super(handler);
        this.table = table;
    }

    @Override
    public void onChange(boolean selfChange) {

        table.startRefreshThread();
    }
}
