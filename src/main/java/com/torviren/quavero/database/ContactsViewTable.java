/*
 * Defines and queries the SQL view that pairs each row of a ContactsJoinTable with the matching
 * Contacts row by number. query2 widens the caller's projection to the view's columns and swaps
 * name_or_number for formatted_number. It then runs the query through ContactsCursorFactory, so
 * ContactsCursor fills in the contact values per row.
 */
package com.torviren.quavero.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteQueryBuilder;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A view that LEFT JOINs an existing table with the Contacts table on the
 * phone number column.
 */
class ContactsViewTable extends DbTable {
    final ContactsJoinTable parent;

    private final String viewName;

    public ContactsViewTable(ContactsJoinTable parent, String tableName, ColumnDef[] columns) {
        super(parent.contactsTable.databaseHelper, tableName, columns);
        this.parent = parent;
        this.viewName = tableName;
    }

    /**
     * Copy used for aliases: the same columns under another name, still bound to the same parent.
     */
    public ContactsViewTable(ContactsJoinTable parent, ContactsViewTable objectToCopy, String tableName) {
        super(parent.contactsTable.databaseHelper, objectToCopy, tableName);
        this.parent = parent;
        this.viewName = tableName;
    }

    @Override
    protected void createTable(SQLiteDatabase db) {
        // The FROM clause reads as the table, the LEFT_JOIN keyword, (Contacts) ON numberColumn =
        // original_number; unmatched rows keep their data and get NULL contact columns.
        String sql = SQLiteQueryBuilder.buildQueryString(false,
                String.format("%s %s (%s) ON %s = %s",
                        parent.tableName2, JoinType.LEFT_JOIN,
                        "Contacts", parent.numberColumn, "original_number"),
                null, null, null, null, null, null);
        sql = String.format("CREATE VIEW %s AS %s", viewName, sql);
        db.execSQL(sql);
    }

    /**
     * Executes the query. All columns of the view except original_number are
     * added to the projection; name_or_number is replaced with formatted_number.
     */
    @Override
    public Cursor query2(String[] projection, String selection, String[] selectionArgs,
                         String groupBy, String having, String sortOrder, String limit) {
        final Set<String> columns = new LinkedHashSet<String>();
        if (projection != null) {
            columns.addAll(Arrays.asList(projection));
        }

        // Every view column except original_number is added after the caller's own, so
        // ContactsCursor finds the contact columns as real columns; example: projection {_id}
        // yields _id followed by the rest of the view's columns.
        for (final String column : getColumnNames()) {
            if (!columns.contains(column)
                    && !column.equals("original_number")) {
                columns.add(column);
            }
        }
        // name_or_number is left out of the SQL so that ContactsCursor appends it as a virtual
        // column and computes it, which needs formatted_number in the result.
        if(columns.contains("name_or_number")){
            columns.remove("name_or_number");
            if(!columns.contains("formatted_number")) {
                columns.add("formatted_number");
            }
        }
        final String[] queryColumns = columns.toArray(new String[columns.size()]);
        // Now execute a raw query with the updated parameters
        SQLiteDatabase db = parent.contactsTable.databaseHelper.getReadableDatabase();
        ContactsCursorFactory factory = new ContactsCursorFactory(this, parent.numberColumn);

        try {
            return db.queryWithFactory(factory,
                    false, viewName, queryColumns, selection, selectionArgs,
                    groupBy, having, sortOrder, limit);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (SQLiteException e) {
            e.printStackTrace();
        }

        // On database failure, return a cursor for the given projection
        return columnsCursor(projection);
    }

    @Override
    public DbTable alias(String tableName) {
        return new ContactsViewTable(parent, this, tableName);
    }
}
