/*
 * Declares a package-private class with no fields, methods or behavior.
 */
package com.torviren.quavero.widget;

class EmptyMarker {
}
