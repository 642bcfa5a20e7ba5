/*
 * Defines a SQL view joining each InternetUsage row with its Apps row through app_id, registered
 * as a table so it gets the shared query and observer machinery.
 */
package com.torviren.quavero.database;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;

public class InternetUsageView extends DbTable {

	final InternetUsageTable table;
	private final String viewName;
	
	public InternetUsageView(InternetUsageTable table,
			UsageDatabase db, ColumnDef[] columnDefs) {
		this(table, db, "apps_internet_usage_view", columnDefs);
				
	}
	
	public InternetUsageView(InternetUsageTable table,
			UsageDatabase db, String viewName, ColumnDef[] columnDefs) {
		super(db, viewName, columnDefs);
		this.table =table;
		this.viewName = viewName;
	}

	@Override
	protected void createTable(SQLiteDatabase db) {
		String table = "InternetUsage";
		String joinedTable = String.format("%s %s %s ON %s.%s = %s.%s",
				table, JoinType.LEFT_JOIN,
				"Apps", table, "app_id",
				"Apps", "_id");
		// InternetUsage._id is selected first under its own name, so the view's _id column is the
		// usage row's id even when the left join finds no app.
		db.execSQL(String.format("CREATE VIEW %s AS %s", viewName, SQLiteQueryBuilder.buildQueryString(false,
				joinedTable, new String[]{String.format("%s.%s AS %<s", "InternetUsage", "_id"), "*"}, null, null, null, null, null)));
	}
}
