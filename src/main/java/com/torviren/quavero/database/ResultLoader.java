/*
 * Base AsyncTaskLoader that caches its last result, replays it when loading starts and reloads
 * when nothing is cached or the content changed. Every result it drops, whether replaced,
 * cancelled, delivered after reset or cleared on reset, goes through releaseResources, which does
 * nothing unless overridden.
 */
package com.torviren.quavero.database;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import java.io.FileDescriptor;
import java.io.PrintWriter;

public abstract class ResultLoader<D> extends AsyncTaskLoader<D> {
    private D data;

    public ResultLoader(Context context) {
        super(context);
    }

    protected void onStartLoading() {
        if (data != null) {
            deliverResult(data);
        }

        // Reloads even after replaying a cached result when content changed meanwhile.
        if (takeContentChanged() || data == null) {
            forceLoad();
        }
    }

    protected void onStopLoading() {
        cancelLoad();
    }

    public void onCanceled(D data) {
        if (data != null) {
            releaseResources(data);
        }
    }

    protected void onReset() {
        onStopLoading();

        if (data != null) {
            releaseResources(data);
        }

        data = null;
    }

    public void deliverResult(D data) {
        // A result arriving after reset is released and not cached.
        if (isReset()) {
            if (data != null) {
                releaseResources(data);
            }

            return;
        }

        D oldData = this.data;
        this.data = data;

        if (isStarted()) {
            super.deliverResult(data);
        }

        // The old result is released only when a different object replaced it, so redelivering the
        // same object keeps it alive.
        if (oldData != null && oldData != data) {
            releaseResources(oldData);
        }
    }

    protected void releaseResources(D data) {
    }

    public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {

        super.dump(prefix, fd, writer, args);

        writer.print(prefix);
        writer.print("data=");
        writer.println(data);
    }
}
