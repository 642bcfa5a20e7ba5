/*
 * Handles a preference click by asking IntentLauncher to open the no-mobile-data screen, passing
 * SettingsActivity's simple class name as the second argument. It always reports the click as
 * handled.
 */
package com.torviren.quavero;

import android.content.Context;
import android.preference.Preference;

import com.torviren.quavero.util.IntentLauncher;

final class OpenSettingsClickListener implements Preference.OnPreferenceClickListener {
    final Context context;


    OpenSettingsClickListener(Context context) {

        this.context = context;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        IntentLauncher.openNoMobileData(context, SettingsActivity.class.getSimpleName());
        return true;
    }
}
