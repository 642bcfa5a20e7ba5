// Stand-in for the Google Drive Android API (Play services, not served here): the contents of a file
// of the local Drive folder. Writes go to a scratch file that a commit moves into place; a commit
// asked to notify delivers the completion event to the app's DriveEventService.
package com.google.android.gms.drive;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.drive.events.CompletionEvent;
import com.google.android.gms.drive.events.DriveEventService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class DriveContents {
    private final DriveId id;
    private final int mode;
    private final File scratch;

    private DriveContents(DriveId id, int mode, File scratch) {
        this.id = id;
        this.mode = mode;
        this.scratch = scratch;
    }

    static PendingResult<DriveApi.DriveContentsResult> open(GoogleApiClient client, DriveId id, int mode) {
        try {
            if (id != null && !id.file.exists()) {
                throw new FileNotFoundException(id.file.getPath());
            }
            File scratch = mode == DriveFile.MODE_WRITE_ONLY
                    ? File.createTempFile("contents", ".tmp", DriveApi.folder(client)) : null;
            return new PendingResult<>(new DriveApi.DriveContentsResult(new Status(Status.SUCCESS),
                    new DriveContents(id, mode, scratch)));
        } catch (IOException e) {
            return new PendingResult<>(new DriveApi.DriveContentsResult(new Status(Status.INTERNAL_ERROR), null));
        }
    }

    public InputStream getInputStream() {
        try {
            return new FileInputStream(id.file);
        } catch (FileNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public OutputStream getOutputStream() {
        try {
            return new FileOutputStream(scratch);
        } catch (FileNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public int getMode() {
        return mode;
    }

    void saveTo(DriveId target) throws IOException {
        boolean saved = scratch == null ? target.file.exists() || target.file.createNewFile()
                : scratch.renameTo(target.file);
        if (!saved) {
            throw new IOException("cannot write " + target.file);
        }
    }

    /**
     * In the Drive API the commit result reports the local save and the completion event reports
     * the later upload; here both report the same save at once, and the event goes out through
     * startService to the app's own package.
     */
    public PendingResult<Status> commit(GoogleApiClient client, MetadataChangeSet changeSet,
                                        ExecutionOptions options) {
        int status = CompletionEvent.STATUS_SUCCESS;
        try {
            saveTo(id);
            if (changeSet != null && changeSet.title != null) {
                id.writeTitle(changeSet.title);
            }
        } catch (IOException e) {
            status = CompletionEvent.STATUS_FAILURE;
        }
        if (options != null && options.notifyOnCompletion) {
            Context context = client.getContext();
            context.startService(new Intent(DriveEventService.ACTION_HANDLE_EVENT)
                    .setPackage(context.getPackageName())
                    .putExtra(CompletionEvent.EXTRA_STATUS, status));
        }
        return new PendingResult<>(new Status(status == CompletionEvent.STATUS_SUCCESS
                ? Status.SUCCESS : Status.INTERNAL_ERROR));
    }
}
