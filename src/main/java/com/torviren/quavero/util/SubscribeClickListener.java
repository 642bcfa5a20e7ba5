package com.torviren.quavero.util;

import android.app.Activity;

final class SubscribeClickListener implements com.e.a.c.a_2 {

    final Activity activity;

    SubscribeClickListener(Activity activity){
        this.activity = activity;
    }

    @Override
    public void a(com.e.a.n promptToUse) {
        // Opens the plans comparison from the activity that showed the prompt.
        IntentLauncher.openPlansComparison(activity, true);
    }
}
