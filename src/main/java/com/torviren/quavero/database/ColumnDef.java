/*
 * Describes one table column by name, SQL type and optional constraint, and renders it as a column
 * definition.
 */
package com.torviren.quavero.database;

final class ColumnDef {

    public final String name;
    public final SqlType type;
    private final String constraint;

    public ColumnDef(String name, SqlType type) {
        this(name, type, (String) null);
    }

    public ColumnDef(String name, SqlType type, String constraint) {
        this.name = name;
        this.type = type;
        this.constraint = constraint;
    }

    /**
     * For example INTEGER with "PRIMARY KEY" gives "INTEGER PRIMARY KEY"; without a constraint
     * only the type name is returned.
     */
    String definition() {

        final String typeName = type.sqlName();
        return constraint != null ? (typeName + " " + constraint) : typeName;
    }

    @Override
    public String toString() {
        return name + " " + definition();
    }
}
