// Stand-in for pl.droidsonroids.gif.GifDrawable (android-gif-drawable needs native code that does
// not load here): shows the first frame of a GIF asset, decoded by the platform, without animation.
package pl.droidsonroids.gif;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import java.io.IOException;
import java.io.InputStream;

public class GifDrawable extends BitmapDrawable {
    public GifDrawable(AssetManager assets, String assetName) throws IOException {
        super(null, firstFrame(assets, assetName));
    }

    private static Bitmap firstFrame(AssetManager assets, String assetName) throws IOException {
        InputStream in = assets.open(assetName);
        try {
            Bitmap frame = BitmapFactory.decodeStream(in);
            if (frame == null) {
                throw new IOException("not an image: " + assetName);
            }
            return frame;
        } finally {
            in.close();
        }
    }

    /** A single frame does not play, so its speed changes nothing. */
    public void setSpeed(float factor) {
    }
}
