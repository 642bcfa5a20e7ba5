// Stand-in for the Google Drive Android API (Play services, not served here): the Drive calls, on
// the folder "drive" in the app's files folder. The folder is the whole Drive, so a sync has nothing
// to fetch.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.drive.query.Query;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class DriveApi {
    DriveApi() {
    }

    static File folder(GoogleApiClient client) {
        File folder = new File(client.getContext().getFilesDir(), "drive");
        folder.mkdirs();
        return folder;
    }

    public PendingResult<Status> requestSync(GoogleApiClient client) {
        return new PendingResult<>(new Status(Status.SUCCESS));
    }

    /**
     * Results come at once from the local folder, not from a server; one unreadable title file
     * fails the whole query with INTERNAL_ERROR and a null buffer.
     */
    public PendingResult<MetadataBufferResult> query(GoogleApiClient client, Query query) {
        List<Metadata> found = new ArrayList<>();
        try {
            for (File file : folder(client).listFiles()) {
                DriveId id = new DriveId(file);
                if (id.titleFile().exists() && query.matches(id.readTitle())) {
                    found.add(new Metadata(id));
                }
            }
        } catch (IOException e) {
            return new PendingResult<>(new MetadataBufferResult(new Status(Status.INTERNAL_ERROR), null));
        }
        return new PendingResult<>(new MetadataBufferResult(new Status(Status.SUCCESS), new MetadataBuffer(found)));
    }

    public PendingResult<DriveContentsResult> newDriveContents(GoogleApiClient client) {
        return DriveContents.open(client, null, DriveFile.MODE_WRITE_ONLY);
    }

    /**
     * Unlike the Drive API, no call is made here and the client is ignored; the returned folder
     * finds the local folder only through the client later passed to createFile.
     */
    public DriveFolder getRootFolder(GoogleApiClient client) {
        return new DriveFolder();
    }

    public DriveFile getFile(GoogleApiClient client, DriveId id) {
        return new DriveFile(id);
    }

    public static final class MetadataBufferResult implements Result {
        private final Status status;
        private final MetadataBuffer buffer;

        MetadataBufferResult(Status status, MetadataBuffer buffer) {
            this.status = status;
            this.buffer = buffer;
        }

        @Override
        public Status getStatus() {
            return status;
        }

        public MetadataBuffer getMetadataBuffer() {
            return buffer;
        }
    }

    public static final class DriveContentsResult implements Result {
        private final Status status;
        private final DriveContents contents;

        DriveContentsResult(Status status, DriveContents contents) {
            this.status = status;
            this.contents = contents;
        }

        @Override
        public Status getStatus() {
            return status;
        }

        public DriveContents getDriveContents() {
            return contents;
        }
    }
}
