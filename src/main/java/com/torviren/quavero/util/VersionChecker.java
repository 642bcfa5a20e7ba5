package com.torviren.quavero.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.util.Log;

/**
 * Remembers the newest version code that has run on this device.
 */
public class VersionChecker {

    /**
     * Stores the installed version code under Constants.versionCodeKey.
     */
    public static void saveVersionCode(Context context) {
        try {
            int versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                    .putInt(Constants.versionCodeKey, versionCode).apply();
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("VersionChecker", "no package info", e);
        }
    }

    /**
     * True once a version of at least versionCode has run.
     */
    public static boolean isVersionSeen(Context context, int versionCode) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(Constants.versionCodeKey, 0) >= versionCode;
    }
}
