package com.torviren.quavero.util;

import android.content.Context;
import android.content.Intent;

import com.torviren.quavero.FrameActivity;

public class BrowserUtils {

    /** Shows the privacy policy as a page of its own; its OK button closes it. */
    public static void openPrivacyPolicy(Context context) {
        context.startActivity(new Intent(context, FrameActivity.class)
                .putExtra("class_key", PrivacyPolicyDialogFragment.class.getName()));
    }
}
