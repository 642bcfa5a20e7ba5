/*
 * Null-aware Uri helpers. Two nulls are equal, one null is unequal, and otherwise Uri.equals
 * decides. Parsing and converting to a string pass null through.
 */
package com.torviren.quavero.util;

import android.net.Uri;

public class UriUtils {

    public static boolean areEqual(Uri a, Uri b){
        if(a == null && b == null)
            return true;
        else if(a == null || b == null)
            return false;
        else
            return a.equals(b);
    }

    public static Uri parseUri(String uri){
        return uri == null ? null : Uri.parse(uri);
    }

    public static String toUriString(Uri uri){
        return uri == null ? null : uri.toString();
    }
}
