package com.torviren.quavero.database;

/**
 * SQL join keywords; toString gives the keyword as written in SQL.
 */
public enum JoinType {
    LEFT_JOIN("LEFT JOIN");

    private final String keyword;

    JoinType(String keyword) {
        this.keyword = keyword;
    }

    @Override
    public String toString() {
        return keyword;
    }
}
