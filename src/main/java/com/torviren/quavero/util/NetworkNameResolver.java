/*
 * Turns a Linux UID into a package name or a readable label. Fixed system UIDs get hard-coded
 * labels, and other UIDs up to 9999 get a generic system label. For higher UIDs, a few known
 * shared package names are mapped first; the rest are looked up as installed applications, with a
 * fallback text if the lookup fails.
 */
package com.torviren.quavero.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class NetworkNameResolver {

    public static String getPackageNameForUid(Context ctx, int uid) {
        String packageName = ctx.getPackageManager().getNameForUid(uid);
        // Both a null and an empty name fall back to "unknown.app." plus the UID.
        if(packageName == null || "".equals(packageName))
            packageName = "unknown.app." + uid;
        return packageName;
    }

    public static String getAppNameForUid(Context ctx, int uid) {

        PackageManager packageManager = ctx.getPackageManager();

        String packageName = packageManager.getNameForUid(uid);
        if (packageName != null) {
            // Cuts the name at the first colon, so only the text before it is compared and looked
            // up.
            final int index = packageName.indexOf(':');
            if (index != -1) {
                packageName = packageName.substring(0, index);
            }
        }

        String uidName = null;

        // The explicit cases cover specific system UIDs. Any other UID up to 9999 gets "System
        // (Other: N)", so 1005 becomes "System (Other: 1005)".
        if (uid == 0) {
            uidName = "Android OS (Kernel)";
        } else if (uid == 1000) {
            uidName = "Android System";
        } else if (uid == 1001) {
            uidName = "Phone";
        } else if (uid == 1002) {
            uidName = "System (Bluetooth Daemon)";
        } else if (uid == 1010) {
            uidName = "System (WiFi Daemon)";
        } else if (uid == 1013) {
            uidName = "Media Server";
        } else if (uid == 1014) {
            uidName = "System (DHCP Daemon)";
        } else if (uid == 1017) {
            uidName = "System (Keystore)";
        } else if (uid == 1019) {
            uidName = "System (DRM Server)";
        } else if (uid == 1021) {
            uidName = "System (GPS Daemon)";
        } else if (uid == 1023) {
            uidName = "System (Media Storage)";
        } else if (uid == 1026) {
            uidName = "System (DRM RPC Group)";
        } else if (uid == 1027) {
            uidName = "System (NFC Daemon)";
        } else if (uid == 2000) {
            uidName = "System (ADB Daemon)";
        } else if (uid <= 9999) {
            uidName = "System (Other: " + Integer.toString(uid) + ")";
        } else if (packageName != null) {

            // Reached only for UIDs of 10000 and above with a non-null name. Names not listed here
            // leave the label null for the application lookup below.
            if(packageName.equals("android.uid.shared")){
                uidName="Android Shared";
            }else if(packageName.equals("com.google.android.calendar.uid.shared")){
                uidName="Google Calendar";
            }else if(packageName.equals("android.uid.calendar")){
                uidName="Android Calendar";
            }else if(packageName.equals("com.google.uid.shared")){
                uidName="Google Shared";
            }else if(packageName.equals("android.media")){
                uidName="Android Media";
            }else if(packageName.equals("com.amazon")) {
                uidName = "Amazon Store";
            }

        } else if (packageName == null) {
            // A null package name for a UID of 10000 or above ends here, so the application lookup
            // below never receives null.
            uidName = "NULL packageName, uid " + uid;
        }

        // names of third-party applications
        if (uidName == null) {
            // Looks up the application label. A NameNotFoundException leaves the label null, which
            // triggers the final fallback.
            try {
                ApplicationInfo ai = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
                if (ai != null) {
                    uidName = packageManager.getApplicationLabel(ai).toString();
                }
            } catch (PackageManager.NameNotFoundException ignored) {}
        }

        if (uidName == null) {
            uidName = "Unknown App: " + Integer.toString(uid) + ")";
        }

        return uidName;
    }

}
