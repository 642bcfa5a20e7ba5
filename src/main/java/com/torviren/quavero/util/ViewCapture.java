package com.torviren.quavero.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

public class ViewCapture {

    /**
     * Draws the view into a bitmap of width x height reduced by downscale, e.g. 400 x 200 with
     * downscale 2 gives 200 x 100.
     */
    public static Bitmap captureView(View view, int width, int height, int downscale) {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, width / downscale), Math.max(1, height / downscale),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.scale(1f / downscale, 1f / downscale);
        view.draw(canvas);
        return bitmap;
    }
}
