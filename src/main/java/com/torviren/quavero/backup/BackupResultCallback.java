package com.torviren.quavero.backup;

import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

/**
 * Reopens driveFile in syncMode without a progress listener and passes the contents to
 * DownloadContentsCallback. driveFile must already be set.
 */
class BackupResultCallback implements ResultCallback<Status> {

    final BackupRestoreFragment fragment;

    BackupResultCallback(BackupRestoreFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onResult(Status result) {
        fragment.driveFile.a(fragment.apiClient,
                fragment.syncMode, null).a(fragment.downloadContentsCallback);
    }
}
