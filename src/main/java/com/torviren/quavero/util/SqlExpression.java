/*
 * Wraps an SQL fragment for use as a selected column. The factories build aggregate or date
 * expressions, each with a leading space, and toSql returns the text as built.
 */
package com.torviren.quavero.util;

public class SqlExpression {

    private String expression;

    public SqlExpression(String expression){
        this.expression = expression;
    }


    /**
     * Changes this instance and returns it. Calling alias twice appends two " AS " parts.
     */
    public SqlExpression alias(String alias){
        expression = expression + " AS " + alias;
        return this;
    }

    public static SqlExpression sum(String column){
        return new SqlExpression(String.format(" SUM(%s)",column));
    }

    public static SqlExpression count(String column){
        return new SqlExpression(String.format(" COUNT(%s)",column));
    }

    public static SqlExpression strftime(String pattern){
        // The date column is divided by 1000 to turn milliseconds into Unix seconds, then read as
        // local time. The pattern is inserted as is, so it must carry its own SQL quotes, such as
        // "'%Y-%m'".
        return new SqlExpression(String.format(" STRFTIME(%s, date / 1000, 'unixepoch', 'localtime')",pattern));
    }




    public String toSql(){
        return expression;
    }

}
