/*
 * Lists SQL column types; sqlName gives each constant's name, except NONE, which gives no type
 * text.
 */
package com.torviren.quavero.database;

public enum SqlType {

    TEXT, NUMERIC, INTEGER, REAL, NONE;

    final String sqlName() {

        return (this == SqlType.NONE ? "" : name());
    }

}
