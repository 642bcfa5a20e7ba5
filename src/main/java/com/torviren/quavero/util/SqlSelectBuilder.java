/*
 * Accumulates the parts of a SQLite SELECT through chained calls: columns, WHERE text with
 * positional arguments, GROUP BY, HAVING, ORDER BY and LIMIT. It then assembles them with
 * buildSelectSql and runs the query on a database or through the table. Conditions are appended as
 * raw text, so callers join them with and() or or() and group them with openGroup() and
 * closeGroup(). Both query paths read the table set by fromTable and throw if no column is
 * selected. Copies made by deepCopy get their own builders and lists but share the table object.
 */
package com.torviren.quavero.util;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.torviren.quavero.database.DbTable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class SqlSelectBuilder extends DeepCopyable {


    protected SqlSelectBuilder() {
    }

    /**
     * Factory that uses the protected no-argument constructor, so each builder starts with empty
     * clauses and a limit of 0.
     */
    public static SqlSelectBuilder create() {
        return new SqlSelectBuilder();
    }

    /**
     * Text placed after FROM. It comes from the table's name or its toString(), depending on
     * fromTableWithAlias.
     */
    protected String tableName;

    protected DbTable table;

    private StringBuilder whereClause = new StringBuilder();
    /**
     * Bound in order, one per "?" in the table's name and then in the where text.
     */
    private ArrayList<String> whereArgs = new ArrayList<>();
    private List<String> columns = new ArrayList<>();
    /**
     * HAVING text whose "?" marks are replaced by havingArgs when buildHaving runs, not bound by
     * the database.
     */
    private StringBuilder havingClause = new StringBuilder();
    private ArrayList<String> havingArgs = new ArrayList<>();
    private String orderBy;
    private String groupBy;
    /**
     * 0 means no LIMIT clause. Together with offset, it becomes "limit" or "limit OFFSET offset".
     */
    private int limit;
    private int offset;

    /**
     * New builders and lists make later changes to one copy invisible to the other. The table
     * reference itself is shared.
     */
    public SqlSelectBuilder(SqlSelectBuilder other) {
        super(other);
        whereClause = new StringBuilder(other.whereClause);
        whereArgs = new ArrayList<>(other.whereArgs);
        columns = new ArrayList<>(other.columns);
        orderBy = other.orderBy == null ? other.orderBy : new String(other.orderBy);
        groupBy = other.groupBy == null ? other.groupBy : new String(other.groupBy);
        havingClause = new StringBuilder(other.havingClause);
        havingArgs = new ArrayList<>(other.havingArgs);
        havingArgs = new ArrayList<>(other.havingArgs);
        tableName = other.tableName == null ? null : new String(other.tableName);
        table = other.table;
        limit = other.limit;
        offset = other.offset;
    }

    @Override
    public DeepCopyable deepCopy() {
        return new SqlSelectBuilder(this);
    }


    /**
     * No separator is added before the condition. A chain such as
     * whereEquals("a",1).and().whereEquals("b",2) gives "a =?  AND b =? " with the arguments "1"
     * and "2".
     */
    public SqlSelectBuilder whereIsNull(String column) {
        whereClause.append(column).append(" IS NULL ");
        return this;
    }

    public SqlSelectBuilder whereIsNotNull(String column) {
        whereClause.append(column).append(" IS NOT NULL ");
        return this;
    }

    public SqlSelectBuilder whereEquals(String column, Object arg) {
        whereClause.append(column).append(" =? ");
        // A null argument is bound as an empty string, not as SQL NULL, so it does not match NULL
        // cells.
        whereArgs.add(arg == null ? "" : arg.toString());
        return this;
    }

    public SqlSelectBuilder whereGreaterThan(String column, Object arg) {
        whereClause.append(column).append(" > ? ");
        whereArgs.add(arg == null ? "" : arg.toString());
        return this;
    }

    public SqlSelectBuilder whereIn(String column, Object arg) {
        // The value is inserted as text with no placeholder and no argument added. A prebuilt
        // "1,2,3" gives "IN ( 1,2,3 )".
        whereClause.append(column).append(String.format(Locale.US, " IN ( %s )", arg == null ? "" : arg.toString()));
        return this;
    }

    public SqlSelectBuilder whereGreaterOrEqual(String column, Object arg) {
        whereClause.append(column).append(" >= ? ");
        whereArgs.add(arg == null ? "" : arg.toString());
        return this;
    }

    public SqlSelectBuilder whereLessThan(String column, Object arg) {
        whereClause.append(column).append(" < ?");
        whereArgs.add(arg == null ? "" : arg.toString());
        return this;
    }

    /**
     * The value is inlined later by buildHaving. Having text only takes effect when a groupBy is
     * also set.
     */
    public SqlSelectBuilder havingGreaterThan(String column, Object arg) {
        havingClause.append(column).append(" > ? ");
        havingArgs.add(arg == null ? "" : arg.toString());
        return this;
    }


    public SqlSelectBuilder selectColumns(String... columns) {
        for (String column : columns)
            addColumn(column);
        return this;
    }

    /**
     * Columns are emitted in the order they were added. Duplicates are kept.
     */
    public SqlSelectBuilder addColumn(String column) {
        columns.add(column);
        return this;
    }

    public SqlSelectBuilder addExpression(SqlExpression column) {
        columns.add(column.toSql());
        return this;
    }


    public SqlSelectBuilder selectDistinct(String column) {
        // DISTINCT is attached to this one column entry. buildSelectSql is always called with
        // distinct set to false.
        columns.add(String.format("DISTINCT %s ", column));
        return this;
    }

    /**
     * Each call appends to the ordering, so orderByDesc("a") then orderByAsc("b") gives "a DESC, b
     * ASC".
     */
    public SqlSelectBuilder orderByRaw(String sql) {
        if (TextUtils.isEmpty(orderBy))
            orderBy = sql;
        else
            orderBy += ", " + sql;
        return this;
    }

    public SqlSelectBuilder orderByAsc(String column) {
        if (TextUtils.isEmpty(orderBy))
            orderBy = column + " ASC";
        else
            orderBy += ", " + column + " ASC";
        return this;
    }

    public SqlSelectBuilder orderByDesc(String column) {
        if (TextUtils.isEmpty(orderBy))
            orderBy = column + " DESC";
        else
            orderBy += ", " + column + " DESC";
        return this;
    }

    public SqlSelectBuilder limit(int limit) {
        this.limit = limit;
        return this;
    }


    /**
     * Repeated calls join the groups with commas, so "a" then "b" gives "a, b".
     */
    public SqlSelectBuilder groupBy(String columns) {
        if (TextUtils.isEmpty(groupBy))
            groupBy = columns;
        else
            groupBy += ", " + columns;
        return this;
    }


    public Pair<String, String[]> whereClauseAndArgs() {

        // Empty WHERE text becomes null, so no WHERE clause is emitted. The table-name arguments
        // are still returned first in the array.
        String whereClause = this.whereClause.length() == 0 ? null : this.whereClause.toString();
        String[] whereArgs = this.whereArgs.toArray(new String[this.whereArgs.size()]);

        return new Pair<>(whereClause, whereArgs);
    }


    // Having clause with its "?" placeholders replaced by the argument values
    public String buildHaving() {

        // Replaces each "?" in turn with the next having argument, inlined as raw text. For
        // example, havingGreaterThan("SUM(x)", 5) gives "SUM(x) > 5 ".
        StringBuilder str = new StringBuilder(havingClause);
        int pos = 0;
        int count = 0;
        while ((pos = str.indexOf("?", pos)) > 0) {
            str.replace(pos, pos + 1, havingArgs.get(count++));
        }

        return str.toString();

    }


    protected void requireColumns() {
        // Fails before any SQL is built. The log line shows the current state through toString.
        if (columns == null || columns.size() == 0) {
            Log.d(">>>", toString() + "<<");
            throw new IllegalStateException("No projection defined. Set one with select(String...)");
        }
    }

    public Cursor query(SQLiteDatabase db) {
        requireColumns();

        Pair<String, String[]> pair = whereClauseAndArgs();
        // The limit text for 10 with no offset is "10". Adding an offset of 20 gives "10 OFFSET
        // 20".
        String sql = buildSelectSql(false, tableName, columns.toArray(new String[0]), pair.first, groupBy,
                buildHaving(), orderBy, limit == 0 ? null : limit + (offset == 0 ? "" : " OFFSET " + offset));

        // the table serves as the cursor factory
        return db.rawQueryWithFactory(table, sql, pair.second, SQLiteDatabase.findEditTable(tableName));

    }

    public Cursor queryTable() {
        requireColumns();

        Pair<String, String[]> pair = whereClauseAndArgs();
        // Passes the same pieces as query to the table's own query method instead of building the
        // SQL here.
        return table.query2(columns.toArray(new String[0]), pair.first, pair.second,
                groupBy, buildHaving(), orderBy, limit == 0 ? null : limit + (offset == 0 ? "" : " OFFSET " + offset));

    }


    /**
     * Uses the table's toString() as the FROM text. fromTableWithAlias(table, true) uses
     * getTableName() instead.
     */
    public SqlSelectBuilder fromTable(DbTable table) {
        return fromTableWithAlias(table, false);
    }

    public SqlSelectBuilder fromTableWithAlias(DbTable table, boolean withAlias) {
        this.table = table;
        this.tableName = withAlias ? this.table.getTableName() : this.table.toString();
        // Placeholders in the FROM text come before those in WHERE, so their arguments are
        // inserted at the front. This keeps the binding order correct even when where methods were
        // called first. Each call adds the arguments again.
        whereArgs.addAll(0, Arrays.asList(table.getNameArgs()));
        return this;
    }


    /**
     * Builds the SQL with both HAVING and WHERE placeholders filled in as plain text, for reading
     * and logging rather than running.
     */
    @Override
    public String toString() {

        String sql = buildSelectSql(false, tableName, columns.toArray(new String[0]), whereClause.toString(),
                groupBy, buildHaving(), orderBy, limit == 0 ? null : limit + (offset == 0 ? "" : " OFFSET " + offset));

        StringBuilder str = new StringBuilder(sql);
        int pos = 0;
        int count = 0;
        while ((pos = str.indexOf("?", pos)) > 0) {
            str.replace(pos, pos + 1, whereArgs.get(count++));
        }

        return str.toString();
    }


    /**
     * Rejects HAVING without GROUP BY with an IllegalArgumentException. Clauses follow the SQL
     * order, and empty ones are left out. Columns ["a","b"], table "t" and where "a =? " give
     * "SELECT a, b FROM t WHERE a =? ". With no columns, "*" is selected.
     */
    public static String buildSelectSql(boolean distinct, String tables, String[] columns, String where, String groupBy,
                                        String having, String orderBy, String limit) {
        if (TextUtils.isEmpty(groupBy) && !TextUtils.isEmpty(having)) {
            throw new IllegalArgumentException("HAVING clauses are only permitted when using a groupBy clause");
        }

        StringBuilder query = new StringBuilder(120);

        query.append("SELECT ");

        if (distinct) {
            query.append("DISTINCT ");
        }

        if (columns != null && columns.length != 0) {
            appendColumns(query, columns);
        } else {
            query.append("* ");
        }

        query.append("FROM ");
        query.append(tables);
        appendClause(query, " WHERE ", where);
        appendClause(query, " GROUP BY ", groupBy);
        appendClause(query, " HAVING ", having);
        appendClause(query, " ORDER BY ", orderBy);
        appendClause(query, " LIMIT ", limit);

        return query.toString();

    }


    /**
     * A null or empty clause adds nothing, not even its keyword.
     */
    private static void appendClause(StringBuilder s, String name, String clause) {
        if (!TextUtils.isEmpty(clause)) {
            s.append(name);
            s.append(clause);
        }
    }

    /**
     * Null entries are skipped. A trailing space separates the list from the FROM that follows.
     */
    public static void appendColumns(StringBuilder s, String[] columns) {
        int n = columns.length;
        for (int i = 0; i < n; i++) {
            String column = columns[i];
            if (column != null) {
                if (i > 0) {
                    s.append(", ");
                }
                s.append(column);
            }
        }
        s.append(' ');
    }


    /**
     * Adds " AND " only when WHERE text already exists, so a leading and() does nothing.
     */
    public SqlSelectBuilder and() {
        if (whereClause.length() > 0)
            whereClause.append(" AND ");
        return this;
    }

    public SqlSelectBuilder openGroup() {
        // The builder does not check that groups are balanced; every openGroup needs a matching
        // closeGroup.
        whereClause.append(" ( ");
        return this;
    }

    public SqlSelectBuilder closeGroup() {
        whereClause.append(" ) ");
        return this;
    }

    /**
     * Adds " OR " only when WHERE text already exists, like and().
     */
    public SqlSelectBuilder or() {
        if (whereClause.length() > 0)
            whereClause.append(" OR ");
        return this;
    }


}
