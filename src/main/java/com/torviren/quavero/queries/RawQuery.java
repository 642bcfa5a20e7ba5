/*
 * Extends the select builder with a query given as literal SQL plus positional arguments, run
 * directly through rawQueryWithFactory instead of being assembled from builder parts. copy,
 * deepCopy and the copy constructor each produce a new builder, and toString renders the SQL with
 * arguments filled in.
 */
package com.torviren.quavero.queries;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.regex.Matcher;

import com.torviren.quavero.util.DeepCopyable;
import com.torviren.quavero.util.SqlSelectBuilder;

public class RawQuery extends SqlSelectBuilder {

    @Override
    public DeepCopyable deepCopy() {
        return copy();
    }

    private String rawSql;
    private String[] selectionArgs;

    public RawQuery(RawQuery other) {
        super(other);
        rawSql = other.rawSql == null ? null : other.rawSql;
        // The conditional yields the same reference either way, so a copy shares the argument
        // array with its source.
        selectionArgs = other.selectionArgs == null ? null : other.selectionArgs;
    }

    protected RawQuery() {
    }

    public RawQuery copy() {
        return new RawQuery(this);
    }

    public static RawQuery newQuery() {
        return new RawQuery();
    }

    public static RawQuery create() {
        return newQuery();
    }

    public RawQuery setRawSql(String sql) {
        rawSql = sql;
        return this;
    }

    public RawQuery setSelectionArgs(String[] selectionArgs) {
        this.selectionArgs = selectionArgs;
        return this;
    }

    /**
     * Return the query results.
     *
     * @param db the {@link android.database.sqlite.SQLiteDatabase} to query
     * @return the query results
     */
    @Override
    public Cursor query(SQLiteDatabase db) {
        // Fails fast with IllegalStateException when no SQL was set.
        requireColumns();
        return db.rawQueryWithFactory(table, rawSql, selectionArgs, SQLiteDatabase.findEditTable(tableName));
    }

    @Override
    protected void requireColumns() {
        if (rawSql == null) {
            throw new IllegalStateException(
                    "No RawQuery defined. Set one with setRawQuery(String)");
        }
    }

    /** Returns the raw SQL query with unbound arguments interpolated. */
    @Override
    public String toString() {
        String sql = rawSql;
        if (sql != null && selectionArgs != null) {
            for (String selectionArg : selectionArgs) {
                // Each argument replaces the next ? in turn, quoted so $ or \ in it stay literal;
                // for "a = ? AND b = ?" with {"1","x"} the result is "a = 1 AND b = x". Values are
                // not SQL-quoted.
                sql = sql.replaceFirst("\\?", Matcher.quoteReplacement(selectionArg));
            }
        }
        return sql;
    }
}
