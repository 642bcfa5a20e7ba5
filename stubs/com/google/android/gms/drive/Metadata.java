// Stand-in for the Google Drive Android API (Play services, not served here): the size and the
// modified date of a file of the local Drive folder, read when the metadata is asked for.
package com.google.android.gms.drive;

import java.util.Date;

public final class Metadata {
    private final DriveId id;
    private final long fileSize;
    private final Date modifiedDate;

    Metadata(DriveId id) {
        this.id = id;
        this.fileSize = id.file.length();
        this.modifiedDate = new Date(id.file.lastModified());
    }

    public DriveId getDriveId() {
        return id;
    }

    public long getFileSize() {
        return fileSize;
    }

    public Date getModifiedDate() {
        return modifiedDate;
    }
}
