/*
 * Restores saved model results for one id from a JSON file on a background thread and hands them
 * to a LoadModelsTask. The constructor lazily creates the single-thread executor that the writing
 * task also uses, so model file reads and writes queue behind each other in submission order.
 * onPreExecute registers this reader on the load task, doInBackground parses the file, and
 * onPostExecute either merges the saved results into the load task and notifies its listeners, or
 * falls back to running the load task when nothing usable was read.
 */
package com.torviren.quavero.tariff;

import android.content.Context;
import android.support.v4.util.AtomicFile;

import com.torviren.quavero.tariff.TariffData.LoadModelsTask;
import com.torviren.quavero.tariff.TariffData.OnModelsLoadListener;
import com.torviren.quavero.tariff.TariffData.QueryEntriesTask;
import com.torviren.quavero.tariff.billentries.BillEntry;
import com.torviren.quavero.util.BackgroundTask;
import com.google.gson.Gson;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;

class ModelsReadingTask extends BackgroundTask<Void, Void, List<LoadModelsTask.Task>> {
    private final Context context;

    private Gson gson;
    private final int id;
    final LoadModelsTask loadModelsTask;

    ModelsReadingTask(LoadModelsTask loadModelsTask, Context context, int id) {
        this.loadModelsTask = loadModelsTask;
        this.context = context.getApplicationContext();
        if (TariffData.modelsReadWriteExecutor == null) {
            // One core and one maximum thread with an unbounded queue, so tasks run strictly one
            // after another; with core timeout allowed, the thread ends after one idle unit of
            // LOADER_THREADS_KEEP_ALIVE_TIME_UNIT.
            ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 1,
                    TariffData.LOADER_THREADS_KEEP_ALIVE_TIME_UNIT, new LinkedBlockingQueue<Runnable>());
            executor.allowCoreThreadTimeOut(true);
            TariffData.modelsReadWriteExecutor = executor;
        }
        this.gson = TariffData.prepareGson(context);
        this.id = id;
    }

    public void executeTask(Void... params) {
        executeOnExecutor(TariffData.modelsReadWriteExecutor, params);
    }

    @Override
    protected void onPreExecute() {
        // onPostExecute clears this reference on the path where the saved models are accepted.
        loadModelsTask.modelsReadTask = this;
    }

    @Override
    protected List<LoadModelsTask.Task> doInBackground(Void... params) {
        File modelsFile = TariffData.getModelsFile(context, id);
        if (modelsFile.exists()) {
            try {
                // TaskListType carries the full generic type List<Task>, so Gson builds Task
                // objects instead of untyped maps.
                TaskListType type = new TaskListType(this);
                return gson.fromJson(new String(new AtomicFile(modelsFile).readFully()), type.getType());
            } catch (Exception e) {
            }
        }
        // Reached when the file is absent or reading or parsing threw; onPostExecute treats null
        // as "no saved models" and starts a fresh load.
        return null;
    }

    /**
     * Returns on the first task without a result; an empty list gives false, so an empty saved
     * list counts as complete.
     */
    private boolean isContainResultNullValue(List<LoadModelsTask.Task> tasks) {
        for (LoadModelsTask.Task task : tasks) {
            if (task.result == null) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onPostExecute(List<LoadModelsTask.Task> tasks) {

        // A single stored task without a result makes the whole file unusable, even if the other
        // tasks are complete.
        if (tasks != null && !isContainResultNullValue(tasks)) {

            loadModelsTask.modelsReadTask = null;
            boolean loadWanted = false;
            // Tasks are indexed by name; if two share a name, the later one wins the map slot and
            // only it receives the saved result.
            Map<String, LoadModelsTask.Task> prepared = new HashMap<>();
            for (LoadModelsTask.Task task : loadModelsTask.tasks) {
                prepared.put(task.name, task);
            }

            // Saved tasks whose name is not among the current tasks are ignored: saved [a, b]
            // against current [b, c] fills only b and leaves c unchanged.
            for (LoadModelsTask.Task modelTask : tasks) {
                if (prepared.containsKey(modelTask.name) && modelTask.result != null) {
                    prepared.get(modelTask.name)
                            .result = modelTask.result;
                }
            }

            // Only the load task belonging to the current TariffData notifies anyone; results
            // merged into a superseded one are kept silently.
            if (loadModelsTask.tariffData == TariffData.mTariffData) {
                // Listeners are only notified once no model is still being loaded
                for (LoadModelsTask.Task modelTask : loadModelsTask.tasks) {
                    if (modelTask.loader != null) {
                        loadWanted = true;
                        break;
                    }
                }

                if (!loadWanted) {
                    TariffData.tasksQueueingLock.lock();
                    try {
                        TariffData.mTariffData = loadModelsTask.tariffData;
                    } finally {
                        TariffData.tasksQueueingLock.unlock();
                    }

                    int initializedPackages = loadModelsTask.tariffData.packages.size();
                    List<BillEntry>[] billEntriesPackages = QueryEntriesTask.query(context, id,
                            loadModelsTask.minDate, loadModelsTask.maxDate);
                    // True only when the query returned at least one package array; a null or
                    // empty result gives false.
                    boolean entriesQueried = billEntriesPackages != null && billEntriesPackages.length > 0;
                    // Load-wide listeners get the package count and the query flag once, then one
                    // model callback per task that has a result.
                    for (OnModelsLoadListener listener : loadModelsTask.listeners) {
                        listener.onInitialized(initializedPackages);
                        listener.onEntriesQueried(entriesQueried);
                    }

                    for (LoadModelsTask.Task modelTask : loadModelsTask.tasks) {

                        for (OnModelsLoadListener listener : loadModelsTask.listeners) {
                            if (modelTask.result != null) {
                                listener.onModelLoaded(modelTask.result);
                            }
                        }

                        // Per-task listeners see an initialized count of 1, since they follow a
                        // single model.
                        for (OnModelsLoadListener listener : modelTask.listeners) {
                            listener.onInitialized(1);
                            listener.onEntriesQueried(entriesQueried);
                            if (modelTask.result != null) {
                                listener.onModelLoaded(modelTask.result);
                            }
                        }
                    }
                }
            }

        } else {

            // Stored models are missing or incomplete: mark them stale and load again
            TariffData.getPreferences(context).edit().putBoolean("billing_months_" + id, false).commit();

            loadModelsTask.execute(context);
        }

    }
}
