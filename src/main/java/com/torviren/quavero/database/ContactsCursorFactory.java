/*
 * Supplies SQLite with ContactsCursor instances, so rows of queries run through it get contact
 * values filled in as the cursor moves.
 */
package com.torviren.quavero.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQuery;

/**
 * Creates ContactsCursor instances for queries on the view.
 */
class ContactsCursorFactory implements SQLiteDatabase.CursorFactory {
    final ContactsViewTable view;
    private final String numberColumn;

    public ContactsCursorFactory(ContactsViewTable view, String numberColumn) {
        this.view = view;
        this.numberColumn = numberColumn;
    }

    @Override
    public Cursor newCursor(SQLiteDatabase db, SQLiteCursorDriver masterQuery,
                            String editTable, SQLiteQuery query) {
        // Every cursor gets the parent join table's ContactsTable and reads its phone number from
        // numberColumn.
        return new ContactsCursor(view.parent.contactsTable, db, masterQuery, editTable, query, numberColumn);
    }
}
