// Stand-in for the app store's listing of this app, which can't be reached here: it knows no
// version newer than the installed one, so the update check never offers an update.
package com.android.vending;

import android.content.Context;
import android.content.pm.PackageManager;

public final class StoreListing {

    public static int newestVersionCode(Context context) throws PackageManager.NameNotFoundException {
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
    }
}
