/*
 * Builds the about activity twice, once with Robolectric's default connectivity and once with the
 * active network cleared, and checks which of the web view, error text and progress bar each start
 * leaves visible. The only state the two cases share is the application's connectivity service.
 */
package com.torviren.quavero;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The about page: the product page when online, the offline text otherwise. */
@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    @Test
    public void onlineTheProductPageLoads() {
        // Nothing is changed on the connectivity shadow here, so the activity's setup runs with
        // the network Robolectric reports by default.
        AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
        WebView page = (WebView) activity.findViewById(R.id.about_view);
        assertEquals("http://product-site.example/", shadowOf(page).getLastLoadedUrl());
        assertEquals(View.GONE, activity.findViewById(R.id.error_message).getVisibility());
    }

    @Test
    public void offlineTheErrorTextShows() {
        Context context = RuntimeEnvironment.getApplication();
        // The network is cleared before buildActivity, because the page or the error has already
        // been chosen once setup() returns.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.error_message).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.about_view).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.progress_bar).getVisibility());
    }
}
