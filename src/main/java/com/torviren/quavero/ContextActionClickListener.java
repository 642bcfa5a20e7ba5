/*
 * Handles a preference click by opening the privacy policy through BrowserUtils with the context
 * given at construction. Returning true marks the click as handled.
 */
package com.torviren.quavero;

import android.content.Context;
import android.preference.Preference;

import com.torviren.quavero.util.BrowserUtils;

final class ContextActionClickListener implements Preference.OnPreferenceClickListener {
    final Context context;

    ContextActionClickListener(Context context) {
        this.context = context;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        BrowserUtils.openPrivacyPolicy(context);
        return true;
    }
}
