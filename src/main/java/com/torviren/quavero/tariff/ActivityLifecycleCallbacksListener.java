package com.torviren.quavero.tariff;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import com.torviren.quavero.Splash;
import com.torviren.quavero.SummaryActivity;
import com.torviren.quavero.WelcomeActivity;

/**
 * Preloads models when an activity other than the splash, summary or welcome screen is created.
 */
@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
class ActivityLifecycleCallbacksListener implements Application.ActivityLifecycleCallbacks {
    private static ActivityLifecycleCallbacksListener instance = null;

    /**
     * Registration is skipped once models are preloaded. The single static instance prevents
     * registering twice with the application.
     */
    static void register(Context context) {
        if (!TariffData.isPreloaded && instance == null) {
            instance = new ActivityLifecycleCallbacksListener();

            ((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(instance);
        }
    }

    /**
     * A repeated call does nothing. Clearing the instance lets register run again.
     */
    static void unregister(Context context) {
        if (instance != null) {
            ((Application) context.getApplicationContext()).unregisterActivityLifecycleCallbacks(instance);
            instance = null;
        }
    }

    private ActivityLifecycleCallbacksListener() {
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // The splash, summary and welcome screens never trigger preloading.
        if (!(activity instanceof Splash) && !(activity instanceof SummaryActivity) && !(activity instanceof WelcomeActivity)) {
            TariffData.preloadModelsForDefaultRanges(activity);
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
