/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.torviren.quavero.widget;

class EmptyHolder {
}
