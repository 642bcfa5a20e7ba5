// Stand-in for the Google Drive Android API (Play services, not served here): a file of the local
// Drive folder, opened for reading or for writing.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

public final class DriveFile extends DriveResource {
    public static final int MODE_READ_ONLY = 268435456;
    public static final int MODE_WRITE_ONLY = 536870912;

    DriveFile(DriveId id) {
        super(id);
    }

    public PendingResult<DriveApi.DriveContentsResult> open(GoogleApiClient client, int mode,
                                                            DownloadProgressListener listener) {
        if (mode == MODE_READ_ONLY && listener != null && id.file.exists()) {
            // the file is already on the device: the download is done at once
            listener.onProgress(id.file.length(), id.file.length());
        }
        return DriveContents.open(client, id, mode);
    }

    public interface DownloadProgressListener {
        void onProgress(long bytesDownloaded, long bytesExpected);
    }
}
