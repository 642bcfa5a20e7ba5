/*
 * Declares an empty final class with no members or behaviour.
 */
package com.torviren.quavero.queries;

public final class QueryUtils {
}
