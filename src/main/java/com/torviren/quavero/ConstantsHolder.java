/*
 * An empty final class with no members, so it holds no constants.
 */
package com.torviren.quavero;

public final class ConstantsHolder {
}
