package com.torviren.quavero.intro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.TextView;

import com.torviren.quavero.FrameActivity;
import com.torviren.quavero.R;
import com.torviren.quavero.util.IntentLauncher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import pl.droidsonroids.gif.GifDrawable;

/** The feature tour as the drawer opens it: the list of features, and each feature's page. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FeatureTourTest {

    @Test
    public void eachFeatureOfTheListOpensItsPageWithItsGif() {
        Activity drawerHost = Robolectric.buildActivity(Activity.class).setup().get();
        IntentLauncher.openIntroFrame(drawerHost);
        AppCompatActivity list = Robolectric.buildActivity(FrameActivity.class,
                shadowOf(drawerHost).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(list.getString(R.string.getting_started_with_quavero), list.getSupportActionBar().getTitle());

        RecyclerView rows = (RecyclerView) list.findViewById(R.id.rv_list);
        assertEquals(5, rows.getAdapter().getItemCount());
        String[] titles = {"Search offers", "Subscribe to offers", "Show subscribed offers",
                "Change billing period", "Filter suggested packages"};
        // the first frame of gifs/search.gif, subscribe.gif, subscribed.gif, billPeriod.gif, filter.gif
        int[] gifColours = {0xFF1E88E5, 0xFF43A047, 0xFF8E24AA, 0xFFFB8C00, 0xFFE53935};
        for (int position = 0; position < titles.length; position++) {
            RecyclerView.ViewHolder row = rows.findViewHolderForAdapterPosition(position);
            assertEquals(titles[position], ((TextView) row.itemView.findViewById(R.id.tv_name)).getText().toString());
            row.itemView.findViewById(R.id.item).performClick();

            Intent pageIntent = shadowOf(list).getNextStartedActivity();
            AppCompatActivity page = Robolectric.buildActivity(FrameActivity.class, pageIntent).setup().get();
            assertEquals(page.getString(R.string.features_tour), page.getSupportActionBar().getTitle());
            assertEquals(titles[position], ((TextView) page.findViewById(R.id.tv_description)).getText().toString());
            ImageView gif = (ImageView) page.findViewById(R.id.giv);
            assertTrue(gif.getDrawable() instanceof GifDrawable);
            assertEquals(gifColours[position], ((BitmapDrawable) gif.getDrawable()).getBitmap().getPixel(48, 48));
        }
    }
}
