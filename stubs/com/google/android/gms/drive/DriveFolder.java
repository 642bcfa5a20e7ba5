// Stand-in for the Google Drive Android API (Play services, not served here): the root of the local
// Drive folder, where new files are created.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.io.File;
import java.io.IOException;

/**
 * Creates the file in a local folder during the call, storing its title in a separate file next to
 * it, where the real Drive API creates the file on Drive asynchronously.
 */
public final class DriveFolder {
    DriveFolder() {
    }

    public PendingResult<DriveFileResult> createFile(GoogleApiClient client, MetadataChangeSet changeSet,
                                                     DriveContents contents) {
        try {
            DriveId id = new DriveId(File.createTempFile("file", "", DriveApi.folder(client)));
            id.writeTitle(changeSet.title);
            contents.saveTo(id);
            return new PendingResult<>(new DriveFileResult(new Status(Status.SUCCESS), new DriveFile(id)));
        } catch (IOException e) {
            return new PendingResult<>(new DriveFileResult(new Status(Status.INTERNAL_ERROR), null));
        }
    }

    public static final class DriveFileResult implements Result {
        private final Status status;
        private final DriveFile file;

        DriveFileResult(Status status, DriveFile file) {
            this.status = status;
            this.file = file;
        }

        @Override
        public Status getStatus() {
            return status;
        }

        public DriveFile getDriveFile() {
            return file;
        }
    }
}
