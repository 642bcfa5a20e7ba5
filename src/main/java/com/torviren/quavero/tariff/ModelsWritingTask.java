/*
 * Saves the model tasks as JSON for one id on the same single-thread executor the reader uses,
 * then records in shared preferences whether the save worked and which date range it covers.
 * onPreExecute registers the writer on its LoadModelsTask and onPostExecute clears it before
 * touching preferences.
 */
package com.torviren.quavero.tariff;

import com.torviren.quavero.tariff.TariffData.LoadModelsTask;
import android.content.Context;
import android.content.SharedPreferences;

import com.torviren.quavero.util.BackgroundTask;
import com.google.gson.Gson;

import java.io.File;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;

class ModelsWritingTask extends BackgroundTask<List<LoadModelsTask.Task>, Void, Boolean> {
    private final Context context;

    private Gson gson;
    private final int id;
    final LoadModelsTask loadModelsTask;

    ModelsWritingTask(LoadModelsTask loadModelsTask, Context context, int id) {
        this.loadModelsTask = loadModelsTask;
        this.context = context.getApplicationContext();
        if (TariffData.modelsReadWriteExecutor == null) {
            ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 1,
                    TariffData.LOADER_THREADS_KEEP_ALIVE_TIME_UNIT, new LinkedBlockingQueue<Runnable>());
            executor.allowCoreThreadTimeOut(true);
            TariffData.modelsReadWriteExecutor = executor;
        }
        this.gson = TariffData.prepareGson(context);
        this.id = id;
    }

    public void executeTask(List<LoadModelsTask.Task>... params) {
        executeOnExecutor(TariffData.modelsReadWriteExecutor, params);
    }

    @Override
    protected void onPreExecute() {
        loadModelsTask.modelsWriteTask = this;
    }

    @Override
    protected Boolean doInBackground(List<LoadModelsTask.Task>... params) {
        File modelsFile = TariffData.getModelsFile(context, id);
        // A null list or any exception while serializing or writing gives false, so a failed save
        // never marks the data as stored.
        if (params[0] != null) {
            try {
                TariffData.writeToFile(gson.toJson(params[0]), modelsFile);
                return true;
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        loadModelsTask.modelsWriteTask = null;
        // Preferences are written only when no update TariffData is pending or this task belongs
        // to that pending update, so an outdated writer cannot overwrite a newer one's flag and
        // range.
        if (TariffData.mTariffDataUpdate == null || (TariffData.mTariffDataUpdate != null && loadModelsTask.tariffData == TariffData.mTariffDataUpdate)) {
            SharedPreferences.Editor editor = TariffData.getPreferences(context).edit();
            editor.putBoolean("billing_months_" + id, result);
            // The range is stored from the two values' string forms joined by a comma, so values A
            // and B give "A,B".
            editor.putString("start_end_peroid_" + id, String.format("%s,%s", loadModelsTask.minDate, loadModelsTask.maxDate));
            editor.commit();
        }
    }
}
