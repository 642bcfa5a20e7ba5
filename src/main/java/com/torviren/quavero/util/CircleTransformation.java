/*
 * Picasso transformation that returns the source bitmap unchanged and identifies itself by the key
 * "circle()".
 */
package com.torviren.quavero.util;

import android.graphics.Bitmap;

public class CircleTransformation implements com.squareup.picasso.Transformation {

    @Override
    public Bitmap transform(Bitmap source) {
        return source;
    }

    @Override
    public String key() {
        return "circle()";
    }

}
