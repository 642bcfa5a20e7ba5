/*
 * Application that tracks whether any activity is resumed, keeps its own list of component
 * callbacks, and forwards configuration and memory events to them. Setup in onCreate saves the
 * version code, routes java.net.URL connections through OkHttp and initialises the Facebook SDK.
 * Registration and dispatch share the callback list under a lock, and each dispatch works on a
 * copy taken under that lock.
 */
package com.torviren.quavero;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks;
import android.content.ComponentCallbacks2;
import android.content.res.Configuration;
import android.os.Bundle;

import com.torviren.quavero.util.VersionChecker;
import com.facebook.FacebookSdk;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.OkUrlFactory;

import java.net.URL;
import java.util.ArrayList;

public class QuaveroApplication extends Application implements Application.ActivityLifecycleCallbacks {
    /**
     * Static, so isInForeground can be read without an application instance. Set on every activity
     * resume and cleared on every pause.
     */
    private static boolean resumed;
    private final ArrayList<ComponentCallbacks> componentCallbacks = new ArrayList<>();

    public void onCreate() {
        super.onCreate();
        registerActivityLifecycleCallbacks(this);
        VersionChecker.saveVersionCode(this);
        // The JVM accepts this factory only once per process. A second call throws an Error, so it
        // must stay in this one-time startup path.
        URL.setURLStreamHandlerFactory(new OkUrlFactory(new OkHttpClient()));
        FacebookSdk.sdkInitialize(getApplicationContext());
    }

    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        // Callbacks are called on a copy made outside the lock, so a callback may unregister
        // itself during dispatch without changing the list being looped over.
        ComponentCallbacks[] snapshotComponentCallbacks = snapshotComponentCallbacks();
        if (snapshotComponentCallbacks != null) {
            for (ComponentCallbacks callbacks : snapshotComponentCallbacks) {
                callbacks.onConfigurationChanged(configuration);
            }
        }
    }

    public void onLowMemory() {
        super.onLowMemory();
        ComponentCallbacks[] snapshotComponentCallbacks = snapshotComponentCallbacks();
        if (snapshotComponentCallbacks != null) {
            for (ComponentCallbacks callbacks : snapshotComponentCallbacks) {
                callbacks.onLowMemory();
            }
        }
    }

    /**
     * Only listeners that implement ComponentCallbacks2 have onTrimMemory, so plain
     * ComponentCallbacks are skipped here.
     */
    @TargetApi(14)
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        ComponentCallbacks[] snapshotComponentCallbacks = snapshotComponentCallbacks();
        if (snapshotComponentCallbacks != null) {
            for (ComponentCallbacks callbacks : snapshotComponentCallbacks) {
                if (callbacks instanceof ComponentCallbacks2) {
                    ((ComponentCallbacks2) callbacks).onTrimMemory(level);
                }
            }
        }
    }

    /**
     * Overrides the platform registration so that these listeners are held in this list and
     * reached by the dispatch methods above. Registering the same object twice means it is called
     * twice.
     */
    public void registerComponentCallbacks(ComponentCallbacks callbacks) {
        synchronized (this.componentCallbacks) {
            this.componentCallbacks.add(callbacks);
        }
    }

    /**
     * ArrayList.remove drops only the first matching entry, so an object registered twice stays
     * registered once.
     */
    public void unregisterComponentCallbacks(ComponentCallbacks callbacks) {
        synchronized (this.componentCallbacks) {
            this.componentCallbacks.remove(callbacks);
        }
    }

    /**
     * Returns null for an empty list, which is why every caller checks for null before looping.
     */
    private ComponentCallbacks[] snapshotComponentCallbacks() {
        ComponentCallbacks[] snapshot;
        synchronized (this.componentCallbacks) {
            int size = this.componentCallbacks.size();
            snapshot = null;
            if (size > 0) {
                snapshot = this.componentCallbacks.toArray(new ComponentCallbacks[size]);
            }
        }
        return snapshot;
    }

    public static boolean isInForeground() {
        return resumed;
    }

    public void onActivityCreated(Activity activity, Bundle bundle) {
    }

    public void onActivityStarted(Activity activity) {
    }

    /**
     * When one activity starts another, the old one's pause comes before the new one's resume, so
     * the flag is briefly false during the switch.
     */
    public void onActivityResumed(Activity activity) {
        resumed = true;
    }

    public void onActivityPaused(Activity activity) {
        resumed = false;
    }

    public void onActivityStopped(Activity activity) {
    }

    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }

    public void onActivityDestroyed(Activity activity) {
    }
}
