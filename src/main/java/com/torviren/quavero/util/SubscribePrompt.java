package com.torviren.quavero.util;

import android.app.Activity;

import com.torviren.quavero.R;

public final class SubscribePrompt {

    /**
     * Set and cleared only by PromptStateListener, which keeps a second prompt from opening while
     * one is showing.
     */
    static boolean promptShown = false;

    public static void show(Activity activity){

        // The flag changes in listener callbacks, not here, so calls made before the first
        // callback all pass.
        if(!promptShown){

            com.e.a.n.a(activity.getApplicationContext()).a(com.e.a.a.a_2.MULTI_LINE)
                    .a(true).a(R.string.label_please_specify_package_to_subscribe)
                    .b(R.string.label_click_here)
                    .a(new SubscribeClickListener(activity))
                    .a(new PromptStateListener())
                    .a(activity);
        }
    }
}
