/*
 * Opens the feature tour from a plain host activity, the way the drawer does, and walks all five
 * rows of its list. Each row's click must start a page intent carrying the row's position. That
 * page must show the row's title as its description and a GifDrawable as its image.
 */
package com.torviren.quavero.intro;

import static com.torviren.quavero.TestPhone.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;

import com.torviren.quavero.FrameActivity;
import com.torviren.quavero.R;
import com.torviren.quavero.TestPhone;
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
        // Any Activity will do as the launcher; openIntroFrame starts FrameActivity from it.
        Activity drawerHost = Robolectric.buildActivity(Activity.class).setup().get();
        IntentLauncher.openIntroFrame(drawerHost);
        AppCompatActivity list = TestPhone.openNext(FrameActivity.class);
        // Idling lets the list's fragment attach and bind its rows before the RecyclerView is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(list.getString(R.string.getting_started_with_quavero), list.getSupportActionBar().getTitle());

        RecyclerView rows = (RecyclerView) list.findViewById(R.id.rv_list);
        assertEquals(5, rows.getAdapter().getItemCount());
        String[] titles = {"Search offers", "Subscribe to offers", "Show subscribed offers",
                "Change billing period", "Filter suggested packages"};
        for (int position = 0; position < titles.length; position++) {
            // The holder for each of the five positions must be bound for the row to be read and
            // clicked.
            RecyclerView.ViewHolder row = rows.findViewHolderForAdapterPosition(position);
            assertEquals(titles[position], text(row.itemView, R.id.tv_name));
            row.itemView.findViewById(R.id.item).performClick();

            // the page shows the GIF of the row's position
            Intent pageIntent = TestPhone.nextStarted();
            // The extra defaults to -1, so a missing ID_KEY fails the assert instead of matching
            // position 0.
            assertEquals(position, pageIntent.getIntExtra(FeatureTourFragment.ID_KEY, -1));
            AppCompatActivity page = TestPhone.start(pageIntent);
            assertEquals(page.getString(R.string.features_tour), page.getSupportActionBar().getTitle());
            assertEquals(titles[position], text(page, R.id.tv_description));
            // Every feature's page must load a GIF, not a still image.
            assertTrue(((ImageView) page.findViewById(R.id.giv)).getDrawable() instanceof GifDrawable);
        }
    }
}
