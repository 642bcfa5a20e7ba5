/*
 * Shows restore download progress as a percentage in the progress dialog; only MetadataCallback
 * passes it to open. For example, 512 of 2048 bytes gives 512*100/2048 = 25.
 */
package com.torviren.quavero.backup;

import android.util.Log;

import com.google.android.gms.drive.DriveFile;

class DriveProgressListener implements DriveFile.DownloadProgressListener {

    final BackupRestoreFragment fragment;

    DriveProgressListener(BackupRestoreFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onProgress(long bytesDownloaded, long bytesExpected) {
        // Update progress dialog with the latest progress.
        int progress = (int) (bytesDownloaded * 100 / bytesExpected);
        Log.d(BackupRestoreFragment.TAG, String.format("Loading progress: %d percent", progress));
        ProgressDialogFragment dialogFragment = ProgressDialogFragment
                .findByTag(fragment.getFragmentManager());
        if (dialogFragment != null) {
            // The first update turns an indeterminate dialog into a 0 to 100 bar; later updates
            // only set the value.
            if (dialogFragment.isIndeterminate()) {
                dialogFragment.setMax(100);
            }
            dialogFragment.setProgress(progress);
        }
    }
}
