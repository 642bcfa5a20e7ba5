/*
 * Keeps a trigger's in-memory priority in step with its enabled flag in the default preferences.
 * Turning the flag on sets priority 0; turning it off saves 0 as the stored priority and sets -1
 * so runs skip the trigger.
 */
package com.torviren.quavero.triggers.transitions;

import android.content.SharedPreferences;
import android.os.Build;

class PriorityPreferenceListener implements SharedPreferences.OnSharedPreferenceChangeListener {
    final BaseTrigger owner;
    final String prefKey;
    final SharedPreferences prefs;

    PriorityPreferenceListener(BaseTrigger owner, String prefKey, SharedPreferences prefs) {
        this.owner = owner;
        this.prefKey = prefKey;
        this.prefs = prefs;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Called for every changed key in those preferences, so only the trigger's own flag is
        // handled.
        if (key.equals(prefKey)) {
            if (sharedPreferences.getBoolean(key, false)) {
                owner.priority = 0;
            } else {
                // A priority already at 0 needs no write.
                if (owner.priority != 0) {
                    final SharedPreferences.Editor editor = prefs.edit().putInt(owner.name, 0);
                    if (Build.VERSION.SDK_INT < 9)
                        editor.commit();
                    else
                        editor.apply();
                }
                owner.priority = -1;
            }
        }
    }
}
