package com.torviren.quavero.util;

import android.content.Context;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;

/**
 * The privacy policy is shown as a dialog until the user has confirmed it once
 * (PrivacyPolicyClickListener then stores false under "isPrivacyPolicyShown").
 */
public class PrivacyPolicyHelper {

    public static boolean isPrivacyPolicyShown(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("isPrivacyPolicyShown", true);
    }

    public static void showPrivacyPolicyDialog(FragmentActivity activity) {
        new PrivacyPolicyDialogFragment().show(activity.getSupportFragmentManager(), PrivacyPolicyDialogFragment.class.getName());
    }
}
