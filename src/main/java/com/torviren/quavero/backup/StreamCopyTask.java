/*
 * Base background task for backup and restore. It holds the fragment, context and Drive contents,
 * and its copyStream copies one stream into another in 1024-byte chunks, publishing the running
 * byte total after each chunk.
 */
package com.torviren.quavero.backup;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.drive.DriveContents;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/*
 * Base task that copies a stream while publishing the number of bytes copied.
 */
abstract class StreamCopyTask extends AsyncTask<Void, Long, Boolean> {
    final BackupRestoreFragment fragment;
    protected final Context context;
    protected final DriveContents driveResource;

    protected StreamCopyTask(BackupRestoreFragment fragment, Context ctx, DriveContents res) {
        this.fragment = fragment;
        context = ctx;
        driveResource = res;
    }

    protected final void copyStream(InputStream is, OutputStream os)
            throws IOException {
        long bytesCopied = 0;
        try {
            byte[] buf = new byte[1024];
            int read;
            // Reading stops at end of stream (-1). A 2500-byte stream publishes 1024, 2048 and
            // 2500.
            while ((read = is.read(buf)) > 0) {
                os.write(buf, 0, read);
                bytesCopied += read;
                publishProgress(bytesCopied);
            }
        } finally {
            // Both streams are closed here, so callers must not reuse them.
            Log.d("BackupRestoreFragment", "Total bytes " + bytesCopied);
            is.close();
            os.close();
        }
    }
}
