/*
 * Stores and checks the time of the last share in the private
 * "com.torviren.quavero.PREF_APP_SHARE" preferences; isShareDue reads it back through getSavedKey.
 */
package com.torviren.quavero.util;

import android.content.Context;
import android.content.SharedPreferences;

public class ShareTimestamp {

    public static long getSavedKey(Context context) {
        SharedPreferences savedSharedPreferences =  context.getSharedPreferences("com.torviren.quavero.PREF_APP_SHARE", Context.MODE_PRIVATE);
        // 0 stands for no saved time.
        return savedSharedPreferences.getLong("com.torviren.quavero.SAVED_KEY", 0);
    }

    /**
     * Unboxes key, so a null Long throws; commit writes synchronously.
     */
    public static void saveKey( Context context, Long key ){
        SharedPreferences sharedPreferences = context.getSharedPreferences( "com.torviren.quavero.PREF_APP_SHARE",Context.MODE_PRIVATE );
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putLong( "com.torviren.quavero.SAVED_KEY", key );
        editor.commit();
    }

    public static boolean isShareDue(Context context) {
        Long lastSharedTime = ShareTimestamp.getSavedKey( context );
        // Due when nothing was saved or more than 86,400,000 ms (24 hours) have passed. For
        // example, a time saved at 1,000 is due only after 86,401,000.
        if (0L == lastSharedTime || System.currentTimeMillis() > ( lastSharedTime + 86400000L ) ) {
            return true;
        }
        return false;
    }
}
