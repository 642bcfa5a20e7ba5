// Stand-in for the app store's listing of apps, which can't be reached here: it answers the version
// code that a listing file (package=versionCode lines, e.g. stubs/store/listing.properties) lists
// for the asking app's package. use(File) points it at the file; with none, or the app not listed,
// the store can't be reached and newestVersionCode throws IOException.
package com.android.vending;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public final class StoreListing {
    private static File listing;

    /** Answers from this listing file from now on. */
    public static void use(File file) {
        listing = file;
    }

    public static int newestVersionCode(Context context) throws IOException {
        if (listing == null) {
            throw new IOException("no store listing");
        }
        Properties versions = new Properties();
        try (InputStream in = new FileInputStream(listing)) {
            versions.load(in);
        }
        String code = versions.getProperty(context.getPackageName());
        if (code == null) {
            throw new IOException(context.getPackageName() + " is not listed");
        }
        return Integer.parseInt(code.trim());
    }
}
