/*
 * Shows a multi-line snackbar asking the user to specify a package, with an action that opens the
 * plans comparison. The static flag, set and cleared by PromptStateListener as the snackbar shows
 * and dismisses, stops a second prompt while one is on screen.
 */
package com.torviren.quavero.util;

import android.app.Activity;

import com.torviren.quavero.R;

public final class SubscribePrompt {

    /**
     * Package-private so that PromptStateListener can update it.
     */
    static boolean promptShown = false;

    public static void show(Activity activity){

        if(!promptShown){

            com.nispok.snackbar.Snackbar.with(activity.getApplicationContext()).type(com.nispok.snackbar.enums.SnackbarType.MULTI_LINE)
                    .dismissOnActionClicked(true).text(R.string.label_please_specify_package_to_subscribe)
                    .actionLabel(R.string.label_click_here)
                    .actionListener(new SubscribeClickListener(activity))
                    .eventListener(new PromptStateListener())
                    .show(activity);
        }
    }
}
