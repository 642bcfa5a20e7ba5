/*
 * Renders a stats badge with SharingUtils, saves it through Shareable and checks the share intent.
 * The intent must be an ACTION_SEND of a PNG with the given text, whose saved file decodes to the
 * badge's size and pixels. prepareUri runs before buildShareIntent, so the stream extra has a
 * saved file to point at.
 */
package com.torviren.quavero.share;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.torviren.quavero.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SharingUtilsBadgeTest {

    @Test
    public void aStatsBadgeIsSharedAsAnImage() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Bitmap badge = SharingUtils.renderBadge(context, "Top contact", "42 min", "since 1st Mar",
                R.drawable.ic_social_person);
        SharingUtils.Shareable shareable = new SharingUtils.Shareable(badge, "Top contact", "My top contact");
        shareable.prepareUri(context);
        Intent share = shareable.buildShareIntent(context);

        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/png", share.getType());
        assertEquals("My top contact", share.getStringExtra(Intent.EXTRA_TEXT));
        Uri image = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream URI holds a file path, so the PNG is read straight from disk.
        byte[] png = Files.readAllBytes(new File(image.getPath()).toPath());
        Bitmap saved = BitmapFactory.decodeByteArray(png, 0, png.length);
        // The saved image keeps the rendered size of 398 by 268.
        assertEquals(398, saved.getWidth());
        assertEquals(268, saved.getHeight());
        // PNG is lossless, so a sampled pixel must match the rendered bitmap exactly.
        assertEquals(badge.getPixel(5, 5), saved.getPixel(5, 5));
    }
}
