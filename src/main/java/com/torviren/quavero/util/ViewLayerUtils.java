/*
 * Switches a view to a software layer where the platform supports it.
 */
package com.torviren.quavero.util;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.View;

public class ViewLayerUtils {
    public static void setSoftwareLayer(View view) {
        // setLayerType exists only from API 11; forceSoftwareLayer skips both checks.
        if (Build.VERSION.SDK_INT >= 11 && view != null)
            forceSoftwareLayer(view);
    }

    @TargetApi(11)
    public static void forceSoftwareLayer(View view) {
        view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }
}
