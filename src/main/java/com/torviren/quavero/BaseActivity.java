/*
 * Base activity that installs a toolbar as the support action bar, applies a Roboto font to
 * titles, and listens for offer broadcasts while in the foreground. onCreate builds an
 * IntentFilter for the received-SMS and show-dialog actions and an OfferBroadcastReceiver.
 * onResume registers the receiver and logs app activation with Facebook App Events; onPause undoes
 * both, so the receiver only gets intents between the two. The receiver calls back into
 * shouldShowDialog, which reads the shared static COUNT.
 */
package com.torviren.quavero;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.torviren.quavero.util.CustomTypefaceSpan;
import com.facebook.appevents.AppEventsLogger;

public abstract class BaseActivity extends AppCompatActivity {

	private Toolbar mActionBarToolbar;

    private BroadcastReceiver mReceiver;
    IntentFilter mIntentFilter;
    /**
     * Static and public, so one value is shared by every activity instance; shouldShowDialog only
     * reads it here.
     */
    public static int COUNT = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mIntentFilter = new IntentFilter();
        mIntentFilter.addAction(getResources().getString(R.string.action_received_sms));
        mIntentFilter.addAction(getResources().getString(R.string.action_show_dialog));

        mReceiver = new OfferBroadcastReceiver(this);

        // If no action bar exists yet, this step is skipped; getActionBarToolbar later installs
        // the toolbar and sets the up icon itself.
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Returns true for the show-dialog action every time, and for the received-SMS action only
     * while COUNT is 0; any other action gives false. A null action throws NullPointerException.
     */
    final boolean shouldShowDialog(final String action) {
        return (action.equals(getResources().getString(R.string.action_received_sms)) && COUNT == 0)
                || action.equals(getResources().getString(R.string.action_show_dialog));
    }

    protected boolean isHomeButtonEnabled() {
        return false;
    }

    /**
     * Needs getActionBarToolbar to have found the toolbar first; otherwise mActionBarToolbar is
     * null.
     */
    protected void setActionBarIcon(int iconRes) {
        mActionBarToolbar.setNavigationIcon(iconRes);
    }

    protected void onTitleChanged(CharSequence title, int color) {
        // Wraps the title in a span using Roboto-Regular.ttf before handing it to the framework,
        // so every subclass title gets that font.
        super.onTitleChanged(CustomTypefaceSpan.applyFont(this, title, "Roboto-Regular.ttf"), color);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Logs 'app activate' App Event.
        AppEventsLogger.activateApp(this);

        // Registering here and unregistering in onPause keeps the calls paired; broadcasts sent
        // while the activity is paused are not received.
        registerReceiver(mReceiver, mIntentFilter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Logs 'app deactivate' App Event.
        AppEventsLogger.deactivateApp(this);
        unregisterReceiver(mReceiver);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Looks up the toolbar right after inflation, so it is already the action bar before
        // subclasses call getSupportActionBar.
        getActionBarToolbar();
    }


    /**
     * Finds the toolbar_actionbar view lazily and installs it once. If the layout has no such
     * view, it returns null and tries again on the next call.
     */
    public Toolbar getActionBarToolbar() {
        if (mActionBarToolbar == null) {
            mActionBarToolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
            if (mActionBarToolbar != null) {
                setSupportActionBar(mActionBarToolbar);
                setNavigationIconVisibility(true);
            }

        }
        return mActionBarToolbar;
    }

    public void setNavigationIconVisibility(boolean isVisible) {

        if (isVisible) {
            // Shows the custom up arrow and clears the action bar icon, so only one of the two is
            // visible.
            mActionBarToolbar.setNavigationIcon(R.drawable.ic_ab_up);
            getSupportActionBar().setIcon((Drawable) null);
        } else
            mActionBarToolbar.setNavigationIcon(null);
    }

    /**
     * Showing puts the app icon in place of the navigation icon. Hiding only clears the app icon
     * and leaves the navigation icon as it is.
     */
    public void setHomeVisible(boolean visible) {
        if (visible) {
            getSupportActionBar().setIcon(R.drawable.ic_ab_app);
            mActionBarToolbar.setNavigationIcon(null);

        } else {
            getSupportActionBar().setIcon((Drawable) null);
        }

    }

    public void setCustomProgressBarVisibility(boolean visible) {
        // Throws if the toolbar or its progress_bar_ind child is missing.
        mActionBarToolbar.findViewById(R.id.progress_bar_ind).setVisibility(
                visible ? View.VISIBLE : View.GONE);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        switch (item.getItemId()) {
            // The toolbar's up arrow acts like the back button.
            case android.R.id.home:
                onBackPressed();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

}
