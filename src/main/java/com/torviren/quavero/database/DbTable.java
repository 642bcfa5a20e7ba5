package com.torviren.quavero.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObservable;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteQuery;
import android.location.Address;
import android.net.Uri;
import android.support.v4.database.DatabaseUtilsCompat;
import android.text.TextUtils;

import com.torviren.quavero.util.Constants;

import java.util.Arrays;

/**
 * Base for a local table filled from a content provider. It is also the cursor factory for its own
 * queries, so every cursor from query() is an ObservingCursor tied to this table's observable.
 */
public abstract class DbTable implements SQLiteDatabase.CursorFactory {
	final UsageDatabase helper;
	final ContentObservable observable;
	private final ColumnDef[] columns;
	private final String tableName;
	private final String sortOrder;
	private final String[] baseSelectionArgs;
	private final String[][] indexes;
	final Uri contentUri;
	private final String[] columnNames;
	private String[] nameArgs = {};

	private static final String[] idColumns = new String[] { "_id" };
	/**
	 * A row matches if either its area or its country is the unknown label, not only when both
	 * are.
	 */
	private static final String locationSelection = String.format(
			"%1$s = ? OR %2$s = ?", Constants.areaKey, Constants.countryKey);
	private static final String[] locationSelectionArgs = new String[] {
			Constants.unknownLabel, Constants.unknownLabel };
	private static final String idSelection = String.format("%s = ?", "_id");

	/**
	 * Name and columns are required; a null name, or null or empty columns, throws
	 * NullPointerException. The column names are cached in declaration order.
	 */
	private DbTable(UsageDatabase dbHelper, String tableName,
			ColumnDef[] columns, String[][] indexes, Uri contentUri,
			String sortOrder, String[] baseSelectionArgs, ContentObservable observable) {
		this.helper = dbHelper;
		if (tableName == null) {
			throw new NullPointerException(
					"Table object initialized with empty name");
		}
		if (columns == null || columns.length == 0) {
			throw new NullPointerException(
					"Table object initialized with empty columns");
		}

		this.tableName = tableName;
		this.columns = columns;
		this.columnNames = new String[columns.length];
		for (int i = 0; i < columns.length; i++) {
			this.columnNames[i] = columns[i].name;
		}
		this.contentUri = contentUri;
		this.indexes = indexes;
		// concatenateWhere gives dateSort alone when sortOrder is null or empty, and otherwise
		// "(sortOrder) AND (dateSort)". The result is passed as the provider query's selection in
		// syncFromProvider.
		this.sortOrder = DatabaseUtilsCompat.concatenateWhere(sortOrder,
				UsageDatabase.dateSort);
		this.baseSelectionArgs = baseSelectionArgs;
		this.observable = observable;
	}

	/**
	 * Creates a Table object, initializing it with the table's name and row
	 * columns.
	 * 
	 * @param dbHelper
	 *            An instance of a subclass of {@link UsageDatabase}
	 * @param tableName
	 *            The table name, must not be {@code null}
	 * @param columns
	 *            The columns, must not be {@code null} or empty
	 */
	DbTable(UsageDatabase dbHelper, String tableName,
			ColumnDef[] columns) {
		this(dbHelper, tableName, columns, (String[][]) null);
	}

	/**
	 * Creates a Table object with the table name, columns and indexes.
	 * 
	 * @param dbHelper
	 *            An instance or subclass of {@link UsageDatabase}
	 * @param tableName
	 * @param indexes
	 */
	DbTable(UsageDatabase dbHelper, String tableName,
			ColumnDef[] columns, String[][] indexes) {
		this(dbHelper, tableName, columns, indexes, null);
	}

	/**
	 * Constructor for sub-classes that copy content from a content provider
	 * 
	 * @param dbHelper
	 * @param tableName
	 * @param columns
	 * @param indexes
	 *            Column lists, each one indexed by
	 *            {@link #createTable(SQLiteDatabase)}
	 * @param contentUri
	 *            The source table URI
	 */
	DbTable(UsageDatabase dbHelper, String tableName,
			ColumnDef[] columns, String[][] indexes, Uri contentUri) {
		this(dbHelper, tableName, columns, indexes, contentUri, null, null);
	}

	/**
	 * Full constructor, with a new observable for this table.
	 * 
	 * @param dbHelper
	 * @param tableName
	 * @param columns
	 * @param indexes
	 *            Column lists, each one indexed by
	 *            {@link #createTable(SQLiteDatabase)}
	 * @param contentUri
	 *            The source table URI
	 * @param sortOrder
	 *            Base selection used when querying the content provider
	 * @param baseSelectionArgs
	 *            Arguments of the base selection
	 */
	DbTable(UsageDatabase dbHelper, String tableName,
			ColumnDef[] columns, String[][] indexes, Uri contentUri,
			String sortOrder, String[] baseSelectionArgs) {
		this(dbHelper, tableName, columns, indexes, contentUri, sortOrder,
				baseSelectionArgs, new ContentObservable());
	}

	/**
	 * The table is created before the hook runs, so onSchemaReady can already insert into it.
	 */
	private void createSchema(SQLiteDatabase db) {
		createTable(db);
		onSchemaReady(helper.appContext, db);
	}

	/**
	 * Creates the table in a new database.
	 */
	void onCreate(SQLiteDatabase db) {
		createSchema(db);
	}

	/**
	 * Creates the table when the database lacks it, and otherwise any index it lacks.
	 */
	void createTableIfNecessary(SQLiteDatabase db) {
		if (DatabaseUtils.longForQuery(db, "SELECT COUNT(*) FROM sqlite_master WHERE name = ?",
				new String[] { tableName }) == 0) {
			createSchema(db);
		} else {
			createIndexes(helper.appContext, db);
		}
	}

	public final String getTableName() {
		return tableName;
	}

	public final ColumnDef[] getColumns() {
		return columns;
	}

	/**
	 * Overridden, defaults to no-op.<br>
	 * Notifies the table to fill in values after its creation in
	 * {@link #createSchema(SQLiteDatabase)}
	 * 
	 * @param context
	 *            The application context
	 * @param db
	 *            A writeable SQLiteDatabase reference
	 */
	protected void onSchemaReady(Context context, SQLiteDatabase db) {
	}

	/**
	 * Overridden, defaults to no-op.<br>
	 * Lets the table perform additional upgrade procedures.
	 * 
	 * @param db
	 *            The reference to a writeable SQLiteDatabase
	 * @param oldVersion
	 *            The old version of the database
	 * @param newVersion
	 *            The new version of the database being upgraded
	 */
	protected void onUpgrade(SQLiteDatabase db, int oldVersion,
			int newVersion) {
	}

	/**
	 * Copies the row under the cursor to the reference to ContentValues
	 * provided, skipping the _id column
	 * 
	 * @param cursor
	 * @param values
	 */
	public void copyCursorToValues(Cursor cursor, ContentValues values) {
		// _id is skipped so an insert gets a new local id. Columns absent from the cursor are
		// skipped, and any value already in values for them stays. Columns of type NONE are copied
		// as blobs.
		for (ColumnDef columnDef : columns) {
			if (columnDef.name.equals("_id"))
				continue;
			int columnIndex = cursor.getColumnIndex(columnDef.name);
			if (columnIndex < 0)
				continue;
			switch (columnDef.type) {
			case TEXT:
				values.put(columnDef.name, cursor.getString(columnIndex));
				break;
			case INTEGER:
				values.put(columnDef.name, cursor.getLong(columnIndex));
				break;
			case REAL:
				values.put(columnDef.name, cursor.getDouble(columnIndex));
				break;
			case NONE:
				values.put(columnDef.name, cursor.getBlob(columnIndex));
			}
		}
	}

	/**
	 * Creates the table, adds attributes/columns, and sets indexes
	 * 
	 * @param db
	 *            The reference to a writeable SQLiteDatabase
	 */
	protected void createTable(SQLiteDatabase db) {
		// TextUtils.join uses each ColumnDef's toString, which must give a full column definition.
		// Index names come from the position in indexes: two lists on table T give T_index_0 and
		// T_index_1. Reordering the lists renames the indexes.
		db.execSQL(String.format("CREATE TABLE %s (%s)", tableName,
				TextUtils.join(", ", columns)));
		if (indexes != null) {
			for (int i = 0; i < indexes.length; i++) {
				db.execSQL(String.format(
						"CREATE INDEX %1$s_index_%2$s ON %1$s (%3$s)",
						tableName, i, TextUtils.join(", ", indexes[i])));
			}
		}
	}

	/**
	 * Drops the table
	 * 
	 * @param db
	 *            The reference to a writeable SQLiteDatabase
	 */
	protected void dropTable(SQLiteDatabase db) {
		// IF EXISTS lets this run before the table was ever created.
		db.execSQL(String.format("DROP TABLE IF EXISTS %s", tableName));
	}

	/**
	 * Creates any of the defined indexes that do not exist yet.
	 * 
	 * @param context
	 *            The application context
	 * @param db
	 *            A writeable SQLiteDatabase reference
	 */
	private void createIndexes(Context context, SQLiteDatabase db) {
		// Uses the same names as createTable, so indexes created there are skipped here and only
		// new positions are added.
		if (indexes != null) {
			for (int i = 0; i < indexes.length; i++) {
				db.execSQL(String
						.format("CREATE INDEX IF NOT EXISTS %1$s_index_%2$s ON %1$s (%3$s)",
								tableName, i, TextUtils.join(", ",
										indexes[i])));
			}
		}
	}

	private void runOnCreateHook(SQLiteDatabase db) {
		onDatabaseOpened(helper.appContext, db);
	}

	/**
	 * Overridden, default is no-op.
	 * 
	 * @param context
	 *            The application context
	 * @param db
	 *            A SQLiteDatabase reference
	 */
	protected void onDatabaseOpened(Context context, SQLiteDatabase db) {
	}

	/**
	 * Calls SQLiteDatabase#queryWithFactory with this table as the cursor
	 * factory and the arguments provided. Returns an empty cursor with the
	 * requested column names if the query fails.
	 * 
	 * @param projection
	 *            The columns
	 * @param selection
	 *            The selection clause
	 * @param selectionArgs
	 *            The arguments corresponding to the selection clause
	 * @param groupBy
	 *            The group-by clause
	 * @param having
	 *            The having clause
	 * @param orderBy
	 *            The sort order
	 * @param limit
	 *            The limit clause
	 * @return
	 */
	public Cursor query2(String[] projection, String selection,
			String[] selectionArgs, String groupBy, String having,
			String orderBy, String limit) {
		// The readable database is opened outside the try, so failures there propagate. Query
		// failures instead return an empty cursor with the requested columns, never null.
		final SQLiteDatabase db = helper.getReadableDatabase();
		try {
			return db.queryWithFactory(this, false, tableName, projection,
					selection, selectionArgs, groupBy, having, orderBy,
					limit);
		} catch (IllegalStateException e) {
			e.printStackTrace();

		} catch (SQLiteException e) {
			e.printStackTrace();
		}
		return columnsCursor(projection);
	}

	/**
	 * Returns an empty cursor whose contents are the column names
	 * 
	 * @param projection
	 *            The columns
	 * @return
	 */
	protected final Cursor columnsCursor(String[] projection) {
		String[] columns;
		// A null or empty projection falls back to all table columns.
		if (projection == null || projection.length == 0) {
			columns = new String[this.columns.length];
			for (int i = 0; i < this.columns.length; i++) {
				columns[i] = this.columns[i].name;
			}
		} else {
			columns = new String[projection.length];
			for (int i = 0; i < projection.length; i++) {
				String col = projection[i];
				// Keeps only the alias of "expr AS alias": "InternetUsage._id AS _id" becomes
				// "_id". The last " AS " wins. A trailing " AS " with nothing after it, or a
				// lower-case " as ", leaves the name whole.
				int asIndex = col.lastIndexOf(" AS ");
				if (asIndex >= 0 && asIndex + " AS ".length() < col.length()) {
					col = col.substring(asIndex + " AS ".length());
				}
				columns[i] = col;
			}
		}
		return new MatrixCursor(columns, 0);
	}

	@Override
	public Cursor newCursor(SQLiteDatabase db, SQLiteCursorDriver masterQuery,
			String editTable, SQLiteQuery query) {
		// Each cursor registers on this table's observable as soon as it is made.
		return new ObservingCursor(this, db, masterQuery, editTable, query);
	}

	protected final String[] getColumnNames() {
		return columnNames;
	}

	protected final String[] getDataColumnNames() {
		// Drops the first column and the last three. With 8 columns this returns indexes 1 to 4.
		// With exactly 4 columns it returns an empty array, and with fewer copyOfRange throws
		// IllegalArgumentException.
		return Arrays.copyOfRange(columnNames, 1, columnNames.length - 3);
	}

	/**
	 * For example, 50,000 rows give 2000, 5,000 give 500, 800 give 800, and 0 gives 0.
	 */
	private int clampBatchSize(int totalRowCount) {
		if (totalRowCount > 100000) {
			return 4000;
		}
		if (totalRowCount > 10000) {
			return 2000;
		}
		if (totalRowCount > 1000) {
			return 500;
		}
		return totalRowCount;
	}

	/**
	 * Updates rows whose location columns have a value of
	 * {@link Constants#unknownLabel}, starting from the highest _id and
	 * stopping after one batch
	 */
	public void updateLocations() {
		SQLiteDatabase db;
		try {
			db = helper.getRawWritableDatabase();
		} catch (SQLiteException e) {
			e.printStackTrace();
			return;
		}
		// Sorted by ascending _id, so moveToLast starts at the newest row. This query is not
		// guarded, so its exceptions propagate.
		Cursor c = db.query(tableName, idColumns, locationSelection,
				locationSelectionArgs, null, null, "_id");
		if (c != null) {
			int batchSize = clampBatchSize(c.getCount());

			try {
				if (c.moveToLast()) {
					ContentValues values = new ContentValues();
					Address address = AddressProvider.getCachedAddress(getContext(),
							contentUri);
					int batchPos = 0;
					boolean transaction = false;
					// If an update throws, endTransaction runs without the success mark and the
					// whole batch rolls back.
					try {
						do {
							if (!transaction) {
								db.beginTransaction();
								transaction = true;
							}
							putAddress(values, address);
							db.update(tableName, values, idSelection,
									new String[] { String.valueOf(c.getInt(0)) });
							batchPos++;
						} while (c.moveToPrevious() && batchPos < batchSize);
						if (transaction) {
							db.setTransactionSuccessful();
						}
					} finally {
						if (transaction) {
							db.endTransaction();
						}
					}
				}
			} finally {
				c.close();
			}
		}
	}

	/**
	 * Unlike insertDataColumns, this notifies observers, and the helper is flushed even when the
	 * sync fails.
	 */
	public void refresh() {
		refreshColumns(getDataColumnNames());
	}

	protected void refreshColumns(String[] columnNames) {
		SQLiteDatabase db;
		try {
			db = helper.getRawWritableDatabase();
		} catch (SQLiteException e) {
			e.printStackTrace();
			return;
		}
		try {
			syncFromProvider(db, columnNames, true);
		} finally {
			helper.flush();
		}
	}

	/**
	 * Inserts all data columns
	 */
	protected void insertDataColumns(SQLiteDatabase db) {
		insertColumns(db, getDataColumnNames());
	}

	/**
	 * Inserts columns specified
	 * 
	 * @param columnNames
	 *            The column names
	 */
	protected void insertColumns(SQLiteDatabase db, String[] columnNames) {

		// Passes notify as false, so observers are not told about these inserts.
		syncFromProvider(db, columnNames, false);

	}

	/**
	 * Reads the value selected by {@link UsageDatabase#maxDateColumns}
	 * from this table, appends it to the base selection arguments, and copies
	 * the matching provider rows into this table.
	 * 
	 * @param notify
	 *            True if change listeners should be notified
	 */
	private void syncFromProvider(SQLiteDatabase db, String[] columnNames, boolean notify) {
		// If the local query fails, nothing is copied. Otherwise the first column of its first row
		// is appended after the base arguments. The selection's date placeholder must therefore be
		// last. Provider and insert failures are logged and dropped.
		Cursor c;
		try {
			c = db.query(tableName, UsageDatabase.maxDateColumns, null, null,
					null, null, null, null);
		} catch (IllegalStateException e) {
			e.printStackTrace();
			return;
		} catch (SQLiteException e) {
			e.printStackTrace();
			return;
		}
		String[] selectionArgs = baseSelectionArgs;
		if (c != null) {
			if (c.moveToFirst()) {
				Long afterDate = c.getLong(0);
				if (afterDate != null) {
					selectionArgs = DatabaseUtilsCompat.appendSelectionArgs(baseSelectionArgs,
							new String[] { String.valueOf(afterDate) });
				}
			}
			c.close();
		}
		try {
		insertFromProvider(db, columnNames, sortOrder, selectionArgs, notify);
		} catch(IllegalStateException e) {
			e.printStackTrace();
		} catch(SQLiteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Template to retrieve data from the provider, and insert into this table
	 * 
	 * @param columnNames
	 *            The arguments for the query projection
	 * @param selection
	 *            The query selection
	 * @param selectionArgs
	 *            The selection arguments
	 * @param notify
	 *            True if observers of this table's observable should be
	 *            notified after rows were inserted
	 */
	protected void insertFromProvider(SQLiteDatabase db, String[] columnNames,
			String selection, String[] selectionArgs, boolean notify) {
		// Provider rows come in "date" order, and the address is fetched once per call for all of
		// them.
		final Cursor c = helper.appContext.getContentResolver().query(contentUri,
				columnNames, selection, selectionArgs, "date");

		if (c != null) {
			boolean dirty = false;
			try {
				if (c.moveToFirst()) {
					ContentValues values = new ContentValues(c.getColumnCount());
					Address address = AddressProvider.getCachedAddress(getContext(),
							contentUri);
					try {
						do { // always at least one record from previous condition
							if (!shouldSkipRow(db, c)) {
								// The transaction is opened only at the first row that is kept, so
								// when every row is skipped none is opened and nothing is
								// notified.
								if (!dirty) {
									db.beginTransaction();
									dirty = true;
								}
								DatabaseUtils.cursorRowToContentValues(c, values);
								// This runs after the row copy, so the address columns replace any
								// same-named provider values.
								putAddress(values, address);
								// insertOrThrow makes one failed row roll back every insert of
								// this call.
								db.insertOrThrow(tableName, null, values);
							}
						} while (c.moveToNext());
						if (dirty) {
							db.setTransactionSuccessful();
						}
					} finally {
						if (dirty) {
							db.endTransaction();
						}
					}
				}
			} finally {
				c.close();
			}
			// Observers hear of the change only after the commit, and only if a row was inserted.
			if (dirty && notify) {
				notifyChange();
			}
		}
	}

	/**
	 * A null address or a null part is stored as the unknown label. A null area or country makes
	 * the row match locationSelection again, but a null sub-area alone does not.
	 */
	protected void putAddress(ContentValues values, Address address) {
		if (address != null) {
			values.put(Constants.subAreaKey,
					address.getSubAdminArea() != null ? address.getSubAdminArea()
							: Constants.unknownLabel);

			values.put(Constants.areaKey,
					address.getAdminArea() != null ? address.getAdminArea()
							: Constants.unknownLabel);

			values.put(
					Constants.countryKey,
					address.getCountryName() != null ? address.getCountryName()
							: Constants.unknownLabel);
		} else {
			values.put(Constants.subAreaKey, Constants.unknownLabel);
			values.put(Constants.areaKey, Constants.unknownLabel);
			values.put(Constants.countryKey, Constants.unknownLabel);
		}
	}

	/**
	 * Same result as putAddress, but it looks up the cached address itself.
	 */
	protected void putLocation(ContentValues values) {
		Address address = AddressProvider.getCachedAddress(getContext(), contentUri);
		if (address != null) {

			values.put(
					Constants.subAreaKey,
					address.getSubAdminArea() != null ? address
							.getSubAdminArea() : Constants.unknownLabel);

			values.put(
					Constants.areaKey,
					address.getAdminArea() != null ? address.getAdminArea()
							: Constants.unknownLabel);

			values.put(
					Constants.countryKey,
					address.getCountryName() != null ? address.getCountryName()
							: Constants.unknownLabel);
		} else {
			values.put(Constants.subAreaKey, Constants.unknownLabel);
			values.put(Constants.areaKey, Constants.unknownLabel);
			values.put(Constants.countryKey, Constants.unknownLabel);
		}
	}

	/**
	 * Return true to leave a provider row out of the insert. By default every row is kept.
	 */
	protected boolean shouldSkipRow(SQLiteDatabase db, Cursor row) {
		return false;
	}

	/**
	 * An alias keeps the base's columns and observable, so notifyChange on either one reaches
	 * cursors of both. It has no indexes, content URI or base arguments, and its selection is
	 * dateSort alone.
	 */
	DbTable(UsageDatabase helper, DbTable base, String aliasName) {
		this(helper, aliasName, base.columns, null, null, null, null,
				base.observable);
	}

	public DbTable alias(String aliasName) {
		return new AliasTable(this, this, aliasName);
	}

	/** An alias whose name holds a "?" for each of nameArgs. */
	public final DbTable alias(String aliasName, String... nameArgs) {
		DbTable alias = alias(aliasName);
		alias.nameArgs = nameArgs;
		return alias;
	}

	/** Bound to the "?" of the table's name, ahead of a query's own arguments. */
	public final String[] getNameArgs() {
		return nameArgs;
	}

	/**
	 * Passes false as selfChange to every cursor registered on this table.
	 */
	public void notifyChange() {
		observable.dispatchChange(false);
	}

	protected final Context getContext() {
		return helper.appContext;
	}

	@Override
	public String toString() {
		return tableName;
	}
}
