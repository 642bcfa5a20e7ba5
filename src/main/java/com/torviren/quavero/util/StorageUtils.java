/*
 * True only when the external storage state equals MEDIA_MOUNTED, meaning it is mounted for
 * reading and writing.
 */
package com.torviren.quavero.util;

import android.os.Environment;

public class StorageUtils {

    public static boolean isExternalStorageMounted(){
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

}
