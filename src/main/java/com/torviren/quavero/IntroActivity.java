/*
 * Three-slide introduction built on AppIntro. Skip, done and back each store a flag in the app
 * preferences so that shouldShowIntro returns false afterwards. The screen view is logged once
 * each time init runs.
 */
package com.torviren.quavero;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;

import com.torviren.quavero.analytics.AnalyticsTracker;
import com.torviren.quavero.util.FormatUtils;
import com.github.paolorotolo.appintro.AppIntro;
import com.github.paolorotolo.appintro.AppIntroFragment;

public class IntroActivity extends AppIntro {
    /**
     * Logs the screen view, adds three slides, then calls setFadeAnimation().
     */
    public void init(Bundle bundle) {
        AnalyticsTracker.logEvent(this, getString(R.string.screen_introduction));
        addSlide(AppIntroFragment.newInstance(getString(R.string.search_intro_title), getString(R.string.search_intro_description), R.drawable.ic_feature_search, Color.parseColor("#374258")));
        addSlide(AppIntroFragment.newInstance(getString(R.string.subscribe_intro_title), getString(R.string.subscribe_intro_description), R.drawable.ic_feature_subcription, Color.parseColor("#BB8930")));
        addSlide(AppIntroFragment.newInstance(getString(R.string.feature_intro_title), getString(R.string.feature_intro_description), R.drawable.ic_feature_tour, Color.parseColor("#222222")));
        setFadeAnimation();
    }

    /**
     * Skip and done both record that the intro was seen before closing, so it is not offered
     * again.
     */
    public void onSkipPressed() {
        setIntroShown(this, true);
        finish();
    }

    public void onDonePressed() {
        setIntroShown(this, true);
        finish();
    }

    public void onNextPressed() {
    }

    public void onSlideChanged() {
    }

    /**
     * Leaving with back also counts as seen, so dismissing the intro this way does not bring it
     * back on the next check.
     */
    public void onBackPressed() {
        setIntroShown(this, true);
        super.onBackPressed();
    }

    /**
     * The flag defaults to false when absent, so the intro is shown until setIntroShown(…, true)
     * has run once.
     */
    public static boolean shouldShowIntro(Context context) {
        return !FormatUtils.getPreferences(context).getBoolean("com.torviren.quavero.intro_shown", false);
    }

    public static void setIntroShown(Context context, boolean shown) {
        // apply() writes asynchronously, so a read straight afterwards through the same
        // preferences already sees the new value.
        FormatUtils.getPreferences(context).edit().putBoolean("com.torviren.quavero.intro_shown", shown).apply();
    }
}
