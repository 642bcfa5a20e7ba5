/*
 * Loads each typeface from "fonts/<name>" in the app assets once per name and serves later calls
 * from a static map.
 */
package com.torviren.quavero.util;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

public class TypefaceCache {
  // typeface cache
  private static Map<String, Typeface> typefaces = new HashMap<String, Typeface>();

  public static Typeface getTypeface(Context context, String name) {
    Typeface typeface = typefaces.get(name);
    // Only a miss reads the asset and stores the result.
    if (typeface == null) {
      typeface = Typeface.createFromAsset(context.getAssets(),
          "fonts/" + name);
      typefaces.put(name, typeface);
    }
    return typeface;
  }

}
