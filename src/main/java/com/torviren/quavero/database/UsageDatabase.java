/*
 * Keeps the app's usage data in one SQLite database made of eight DbTable objects, built once in
 * the constructor and walked in a fixed order for creation, upgrade, open and lazy table setup.
 * Most callers share the singleton from getInstance, whose checked getters run ensureTables on
 * first access, while the raw getters skip that step. openDatabase and copyTables let a caller
 * open the file at getDatabasePath and merge its rows into the helper's own database. Content URIs
 * map to tables through a lookup built in the constructor.
 */
package com.torviren.quavero.database;

import android.annotation.TargetApi;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Build;

import com.torviren.quavero.util.SqlSelectBuilder;
import com.torviren.quavero.util.StorageUtils;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** Helper class for saving/retrieving data usage from database */
public class UsageDatabase extends SQLiteOpenHelper {
    /**
     * Projection for a single MAX(date) value; maxDateColumns wraps it as the column array that
     * query methods expect.
     */
    public static final String maxDateExpression = String.format("MAX(%s)", "date");
    public static final String[] maxDateColumns = new String[] { maxDateExpression };

    /**
     * Selections with one placeholder each, comparing _id or date strictly against the bound
     * argument.
     */
    public static final String idAfterSelection = String.format("%s > ?", "_id");
    public static final String dateAfterSelection = String.format("%s > ?", "date");
    /** The provider selection of DbTable; its one argument is the newest local date. */
    public static final String dateSort = dateAfterSelection;

    private static volatile UsageDatabase instance;

    public static synchronized UsageDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new UsageDatabase(context);
        }
        return instance;
    }
    /** Database name */
    private static String databaseName;

    //Database version
    private final static int version = 5;

    //Tables
    public final DbTable dataTable;
    public final DbTable callsTable;
    public final DbTable smsTable;
    public final ContactsTable contactsTable;
    public final DbTable internetUsageTable;
    public final TariffsTable summaryTable;
    public final DbTable mobileBytesTable;
    public final DbTable networkTable;
    /**
     * Every lifecycle loop walks this array in order, so contactsTable, which the calls and SMS
     * tables are built from, is handled first.
     */
    private final DbTable[] tables;
    private final Map<Uri, DbTable> tablesByUri;

    final Context appContext;
    /**
     * Set once ensureTables has run its loop; initializing separately guards against a checked
     * getter re-entering itself during that work.
     */
    private boolean tablesCreated;
    private boolean initializing;

    private UsageDatabase(Context context, String databaseName) {
        super(context.getApplicationContext(), databaseName, null, version);

        appContext = context.getApplicationContext();
        contactsTable = new ContactsTable(appContext,this);
        callsTable = new CallsTable(appContext,contactsTable);
        smsTable = new SmsTable(appContext, contactsTable);
        dataTable = new AppsTable(appContext, this);
        internetUsageTable = new InternetUsageTable(appContext, this);
        mobileBytesTable = new TotalInternetUsageTable(appContext, this);
        networkTable = new StdCodeTable(appContext, this);
        summaryTable = new TariffsTable(this);

        tables = new DbTable[] {contactsTable, callsTable, smsTable, dataTable, internetUsageTable, summaryTable, mobileBytesTable,networkTable};

        // Only tables with a content URI are indexed; if two shared a URI, the later one in the
        // array would win.
        Map<Uri, DbTable> tablesByUri = new HashMap<Uri, DbTable>();
        for (DbTable table : tables) {
            if (table.contentUri != null) {
                tablesByUri.put(table.contentUri, table);
            }
        }

        this.tablesByUri = Collections.unmodifiableMap(tablesByUri);
    }

    /**
     * A plain name makes SQLiteOpenHelper place the file in the app's database directory, unlike
     * openDatabase, which passes the full path from getDatabasePath.
     */
    private UsageDatabase(Context context) {
        this(context, databaseName != null ? databaseName :
                (databaseName = "DATA_USAGE_DATABASE.sqlite"));
    }

    /**
     * Builds a separate helper, not the singleton, for the file at getDatabasePath and returns its
     * raw writable database, so ensureTables is not run on it.
     */
    public static SQLiteDatabase openDatabase(Context context) {
        String path = getDatabasePath(context);
        return new UsageDatabase(context, path).getRawWritableDatabase();
    }

    /** Return path used for opening database */
    public static String getDatabasePath(Context context) {
        // Chooses external app storage when it is mounted and internal files otherwise, so the
        // result can change with storage state.
        return StorageUtils.isExternalStorageMounted()
                ? new File(context.getExternalFilesDir(null), "DATA_USAGE_DATABASE.sqlite").getPath()
                : new File(context.getFilesDir(), "DATA_USAGE_DATABASE.sqlite").getPath();
    }

    /** Delete the database */
    public static void deleteDatabase(Context context) {
        // The boolean result of delete is ignored, and only the file at the currently chosen path
        // is removed.
        new File(getDatabasePath(context)).delete();
    }

    /** Copy the rows of every table from the given database into the helper's database, keeping rows already present */
    public void copyTables(SQLiteDatabase in) {
        // Writes through the raw getter, so ensureTables is not triggered here; each source table
        // is read with SELECT * and notifyChange is sent per table even when it had no rows.
        SQLiteDatabase out = getRawWritableDatabase();
        for (DbTable table : tables) {
            Cursor cursor = SqlSelectBuilder.create().addColumn("*").fromTable(table).query(in);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    ContentValues values = new ContentValues();
                    table.copyCursorToValues(cursor, values);
                    out.insertWithOnConflict(table.getTableName(), null, values, SQLiteDatabase.CONFLICT_IGNORE);
                } while (cursor.moveToNext());
            }
            table.notifyChange();
            cursor.close();
        }
    }

    /**
     * Returns null for a URI that no table registered.
     */
    public DbTable getTable(Uri contentUri) {
        return tablesByUri.get(contentUri);
    }

    @Override
    public synchronized SQLiteDatabase getWritableDatabase() {
        // The super call comes first, so the database is open and onOpen has run before the guard;
        // a nested call from inside ensureTables fails with IllegalStateException instead of
        // looping.
        final SQLiteDatabase db = super.getWritableDatabase();

        if (initializing) {
            throw new IllegalStateException("getDatabase called recursively");
        }

        initializing = true;
        try {
            ensureTables(db);
        } finally {
            initializing = false;
        }
        return db;
    }

    /**
     * Return the database without doing any initialization work.
     */
    public synchronized SQLiteDatabase getRawWritableDatabase() {
        return super.getWritableDatabase();
    }

    @Override
    public synchronized SQLiteDatabase getReadableDatabase() {
        final SQLiteDatabase db = super.getReadableDatabase();

        if (initializing) {
            throw new IllegalStateException("getDatabase called recursively");
        }

        initializing = true;
        try {
            ensureTables(db);
        } finally {
            initializing = false;
        }
        return db;
    }

    public synchronized SQLiteDatabase getRawReadableDatabase() {
        return super.getReadableDatabase();
    }

    @Override
    @TargetApi(16)
    public void onConfigure(SQLiteDatabase db) {
        // Activate foreign key support.
        if (!db.isReadOnly()) {
            // Runs only on API 16 and later, where the framework calls onConfigure; read-only
            // connections are left unchanged.
            db.setForeignKeyConstraintsEnabled(true);
        }
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        // Activate foreign key support when it's available.
        if (Build.VERSION.SDK_INT < 16 && !db.isReadOnly()) {
            db.execSQL("PRAGMA foreign_keys = ON;");
        }

        // Each table gets the application context and the open database every time a connection
        // opens.
        for (DbTable table : tables) {
            table.onDatabaseOpened(appContext, db);
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (DbTable table : tables) {
            table.onCreate(db);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Upgrades go to every table in array order; a request from a higher to a lower version is
        // sent to onDowngrade, which throws.
        if (oldVersion > newVersion) {
            onDowngrade(db, oldVersion, newVersion);
        } else {
            for (DbTable table : tables) {
                table.onUpgrade(db, oldVersion, newVersion);
            }
        }
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Opening a file written with a schema version above 5 therefore fails rather than using
        // an unknown layout.
        throw new SQLiteException("Can't downgrade database from version " +
                oldVersion + " to " + newVersion);
    }

    /**
     * Writers call this when done; SQLite already holds their rows, so there is nothing to do.
     * Not synchronized, as callers call it inside their transactions.
     */
    public void flush() {
    }

    /** Ensure that all tables are created in the database */
    public synchronized void ensureTables(SQLiteDatabase db) {
        // The flag is set before the loop, so createTableIfNecessary runs at most once per helper,
        // even if a table throws partway.
        if (!tablesCreated) {
            tablesCreated = true;
            for (DbTable table : tables) {
                table.createTableIfNecessary(db);
            }
        }
    }
}
