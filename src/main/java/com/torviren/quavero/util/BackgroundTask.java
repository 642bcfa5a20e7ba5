package com.torviren.quavero.util;

import android.os.AsyncTask;

/**
 * Base of the app's background tasks; SERIAL_EXECUTOR runs them one at a time.
 */
public abstract class BackgroundTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
}
