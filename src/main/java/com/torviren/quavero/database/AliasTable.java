/*
 * Exposes a table under another name, sharing its columns and change observable.
 */
package com.torviren.quavero.database;

class AliasTable extends DbTable {

	final DbTable base;

	AliasTable(DbTable base, DbTable table, String aliasName) {
		super(base.helper, table, aliasName);
		this.base = base;
	}
}
