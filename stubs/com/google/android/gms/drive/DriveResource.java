// Stand-in for the Google Drive Android API (Play services, not served here): a file of the local
// Drive folder and its metadata.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

/**
 * Reads size and modified time from the local file when asked, rather than fetching metadata from
 * Drive, and gives INTERNAL_ERROR if the file is missing.
 */
public class DriveResource {
    final DriveId id;

    DriveResource(DriveId id) {
        this.id = id;
    }

    public PendingResult<MetadataResult> getMetadata(GoogleApiClient client) {
        if (!id.file.exists()) {
            return new PendingResult<>(new MetadataResult(new Status(Status.INTERNAL_ERROR), null));
        }
        return new PendingResult<>(new MetadataResult(new Status(Status.SUCCESS), new Metadata(id)));
    }

    public static final class MetadataResult implements Result {
        private final Status status;
        private final Metadata metadata;

        MetadataResult(Status status, Metadata metadata) {
            this.status = status;
            this.metadata = metadata;
        }

        @Override
        public Status getStatus() {
            return status;
        }

        public Metadata getMetadata() {
            return metadata;
        }
    }
}
