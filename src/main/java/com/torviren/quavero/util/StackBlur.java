package com.torviren.quavero.util;

import android.graphics.Bitmap;

public class StackBlur {

    /**
     * Blurs the bitmap with the stack blur: each pixel becomes a weighted mean of its neighbours up
     * to radius pixels away, the nearer ones weighing more. It runs over rows, then columns. With
     * reuseInput the input bitmap (if mutable) receives the result, else a copy does.
     */
    public static Bitmap blurBitmap(Bitmap input, int radius, boolean reuseInput) {
        Bitmap bitmap = reuseInput && input.isMutable() ? input : input.copy(Bitmap.Config.ARGB_8888, true);
        if (radius < 1) {
            return bitmap;
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        int[] line = new int[Math.max(w, h)];
        for (int y = 0; y < h; y++) {
            blurLine(pixels, y * w, 1, w, radius, line);
        }
        for (int x = 0; x < w; x++) {
            blurLine(pixels, x, w, h, radius, line);
        }
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return bitmap;
    }

    /** Blurs count pixels starting at start, step apart; line is scratch space. */
    private static void blurLine(int[] pixels, int start, int step, int count, int radius, int[] line) {
        for (int i = 0; i < count; i++) {
            long a = 0, r = 0, g = 0, b = 0, weights = 0;
            for (int k = -radius; k <= radius; k++) {
                int j = Math.min(count - 1, Math.max(0, i + k));
                int p = pixels[start + j * step];
                int weight = radius + 1 - Math.abs(k);
                a += weight * (p >>> 24);
                r += weight * ((p >> 16) & 0xff);
                g += weight * ((p >> 8) & 0xff);
                b += weight * (p & 0xff);
                weights += weight;
            }
            line[i] = (int) (a / weights) << 24 | (int) (r / weights) << 16 | (int) (g / weights) << 8 | (int) (b / weights);
        }
        for (int i = 0; i < count; i++) {
            pixels[start + i * step] = line[i];
        }
    }
}
