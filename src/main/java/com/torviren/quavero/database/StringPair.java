/*
 * Pairs two strings with value equality and a hash over both fields; both must be non-null,
 * because equals and hashCode call methods on them directly.
 */
package com.torviren.quavero.database;

public class StringPair
{
    public String first;
    public String second;

    public StringPair(String first, String second)
    {
        this.first = first;
        this.second = second;
    }
    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;

        if (o == null || getClass() != o.getClass()) return false;

        StringPair pair = (StringPair) o;
        return first.equals(pair.first) && second.equals(pair.second);
    }

    @Override
    public int hashCode()
    {
        return 31 * first.hashCode() + second.hashCode();
    }
}
