/*
 * Next button handler on the welcome screen. It marks the welcome as seen, stores a random UUID as
 * the user id, and asks the fragment to open the summary.
 */
package com.torviren.quavero.firsttime;

import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;
import android.view.View;

import com.torviren.quavero.SettingsActivity;

import java.util.UUID;

class WelcomeNextClickListener implements View.OnClickListener {
    final WelcomeFragment fragment;

    WelcomeNextClickListener(WelcomeFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        Editor editor = PreferenceManager.getDefaultSharedPreferences(fragment.getActivity()).edit();
        editor.putBoolean("com.torviren.quavero.Splash.KEY_SHOW_WELCOME", false);
        // commit writes synchronously, so the flag is saved before the activity is finished.
        editor.commit();
        // A fresh random id makes the non-empty check in navigateToSummary pass, so the summary
        // screen opens.
        SettingsActivity.setUserId(fragment.getActivity(), UUID.randomUUID().toString());
        fragment.navigateToSummary();
    }
}
