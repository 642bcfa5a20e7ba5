package com.torviren.quavero.util;

import android.graphics.Bitmap;

public class CircleTransformation implements com.f.b.bk {

    @Override
    public Bitmap a(Bitmap source) {
        // Returns the source bitmap itself, unchanged.
        return source;
    }

    @Override
    public String a() {
        return "circle()";
    }

}
