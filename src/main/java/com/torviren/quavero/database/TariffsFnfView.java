/*
 * Defines TariffsFnf_View, a database view registered through DbTable with the owner's tariff
 * helper and TariffsTable.fnfViewColumns. Instead of creating a table, createTable issues CREATE
 * VIEW selecting every column of TariffsFnf joined to Contacts through JoinType.LEFT_JOIN on
 * normalized_number.
 */
package com.torviren.quavero.database;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;

class TariffsFnfView extends DbTable {

    final TariffsFnfTable owner;

    public TariffsFnfView(TariffsFnfTable owner) {
        super(owner.tariffTable.helper2, "TariffsFnf_View", TariffsTable.fnfViewColumns);
        this.owner = owner;
    }

    @Override
    protected void createTable(SQLiteDatabase helper) {
        final String subquery = String.format("%s %s (%s) USING (%s)", "TariffsFnf", JoinType.LEFT_JOIN, "Contacts", "normalized_number");
        // Null columns select all columns; no where, grouping, order or limit is applied.
        final String q = SQLiteQueryBuilder.buildQueryString(false, subquery, null, null, null, null, null, null);

        final String metrics = String.format("CREATE VIEW %s AS %s", "TariffsFnf_View", q);
        helper.execSQL(metrics);
    }
}
