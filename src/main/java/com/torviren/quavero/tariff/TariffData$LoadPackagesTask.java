package com.torviren.quavero.tariff;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.g.c_2;
import android.util.Log;

import com.torviren.quavero.tariff.billentries.BillEntry;
import com.torviren.quavero.util.AesCrypto;
import com.torviren.quavero.util.BackgroundTask;
import com.google.b.ag;
import com.google.b.k;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Objects;

import javax.crypto.IllegalBlockSizeException;

/**
 * Loads tariff data in the background. The static instance field allows one load at a time, and
 * onPostExecute clears it.
 */
class TariffData$LoadPackagesTask extends BackgroundTask<Void, Void, TariffData$LoadPackagesTask$ResultHolder> {
    private final Context context;
    static TariffData$LoadPackagesTask instance;
    /**
     * Holds tasks and listeners registered before the data arrives. It must be set before this
     * task finishes, since onPostExecute reads its tasks without a null check and clears it only
     * on success.
     */
    static TariffData tempTariffData;

    static boolean isRunning() {
        return instance != null;
    }

    /**
     * Does nothing when data is already loaded or a load is already in flight.
     */
    static void startIfNotRunning(Context context) {
        if ((TariffData.mTariffData == null) && (instance == null)) {
            instance = new TariffData$LoadPackagesTask(context);
            TariffData.initLoadPackagesExecutor();
            instance.executeOnExecutor(TariffData.loadPackagesExecutor);
        }
    }

    static void cancel() {
        if (instance != null) instance.cancel(true);
    }

    private TariffData$LoadPackagesTask(Context context) {
        // Keeps the application context rather than the caller's.
        this.context = context.getApplicationContext();
    }

    @Override
    protected TariffData$LoadPackagesTask$ResultHolder doInBackground(Void... voids) {
        try {
            k gson = TariffData.prepareGson(context);
            File file = TariffData.getFile(context);
            SharedPreferences preferences = TariffData.getPreferences(context);
            TariffData usageData;
            if (file.exists() && preferences.contains("last updated")) {
                String json = null;
                // The server copy is optional here. An IOException leaves json null, and the
                // stored data is used unchanged.
                if (TariffData.hasConnectivity(context)) try {
                    json = TariffData.loadFromServer(context);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                final String fileContent;
                try {
                    fileContent = AesCrypto.decrypt(new String(new c_2(file).c()));
                    usageData = gson.a(fileContent, TariffData.class);

                } catch (Exception e) {
                    // Only these decoding failures drop the file. Any other exception is rethrown
                    // to the outer catch, and the file stays.
                    if (e instanceof IllegalArgumentException
                            || e instanceof ag
                            || e instanceof IllegalBlockSizeException) {
                        // the stored file is invalid, so it is dropped
                        file.delete();
                        return new TariffData$LoadPackagesTask$ResultHolder$ExceptionHolder(e);
                    }
                    throw e;
                }

                // The merged data is written back, and "last updated" is saved, only when
                // isDataInside accepts the server response.
                if (json != null && TariffData.isDataInside(json, context)) {
                    usageData.update(gson.a(json, TariffData.class));
                    TariffData.writeToFile(AesCrypto.encrypt(gson.b(usageData)), file);
                    TariffData.savedBillsObsoleted(context);
                    preferences.edit().putString("last updated", usageData.lastUpdate).commit();
                }
            } else {
                // With no usable stored file, a server failure ends the load with an error.
                usageData = gson.a(TariffData.loadFromServer(context), TariffData.class);
                preferences.edit().putString("last updated", usageData.lastUpdate).commit();
            }
            return new TariffData$LoadPackagesTask$ResultHolder$PackagesHolder(usageData);
        } catch (Exception e) {
            Log.e("TariffData", e.toString());
            e.printStackTrace();
            return new TariffData$LoadPackagesTask$ResultHolder$ExceptionHolder(e);
        }
    }


    public void setFacetsLoadListener(TariffData$OnFacetsLoadListener listener) {
        facetsLoadListener = listener;
    }

    private TariffData$OnFacetsLoadListener facetsLoadListener;

    @Override
    protected void onPostExecute(TariffData$LoadPackagesTask$ResultHolder result) {
        // Cleared first, so a new load can start even if a listener below throws.
        instance = null;
        TariffData usageData;
        try {
            usageData = result.get();
        } catch (Exception e) {
            // Only an IOException seen while offline registers the connectivity receiver. Other
            // errors just reach the listeners.
            if (e instanceof IOException && !TariffData.hasConnectivity(context)) TariffData$ConnectivityChangeReceiver.register(context);
            for (TariffData$LoadModelsTask task : tempTariffData.tasks) {
                for (TariffData$OnModelsLoadListener l : task.listeners) l.onError(e);
                for (TariffData$LoadModelsTask$Task subTask : task.tasks)
                    for (TariffData$OnModelsLoadListener l : subTask.listeners) l.onError(e);
            }
            // The facets listener is told once and then dropped, on success as well as failure.
            if (facetsLoadListener != null) {
                facetsLoadListener.onError(e);
                facetsLoadListener = null;
            }
            return;
        }

        // Null data is reported to every listener as initialized with status 0.
        if (usageData == null) {
            for (TariffData$LoadModelsTask task : tempTariffData.tasks) {
                for (TariffData$OnModelsLoadListener l : task.listeners) l.onInitialized(0);
                for (TariffData$LoadModelsTask$Task subTask : task.tasks)
                    for (TariffData$OnModelsLoadListener l : subTask.listeners) l.onInitialized(0);
            }
        } else {
            // The new data is swapped in and the pending tasks are moved over while the queue lock
            // is held. This keeps the work queue from walking data whose tasks are only partly
            // copied.
            TariffData.tasksQueueingLock.lock();
            try {
                TariffData.mTariffData = usageData;
                TariffData tempTariffData = TariffData$LoadPackagesTask.tempTariffData;
                TariffData$LoadPackagesTask.tempTariffData = null;
                TariffData.mTariffData.mMobileDataTypeHolder = tempTariffData.mMobileDataTypeHolder;
                for (TariffData$LoadModelsTask task : tempTariffData.tasks) {
                    // Each pending task is rebuilt against the new data with its id and date
                    // range. Task-level listeners are registered under a null name, and subtask
                    // listeners under the subtask's name.
                    TariffData$LoadModelsTask model = new TariffData$LoadModelsTask(Objects.requireNonNull(TariffData.mTariffData), task.id);
                    model.setDateRange(task.minDate, task.maxDate);
                    model.addListeners(null, task.listeners);
                    for (TariffData$LoadModelsTask$Task subTask : task.tasks)
                        model.addListeners(subTask.name, subTask.listeners);

                    TariffData.mTariffData.tasks.add(model);
                    model.execute(context);
                }
            } finally {
                TariffData.tasksQueueingLock.unlock();
            }

            // Task listeners get the package count as status, so 3 packages gives status 3.
            // Subtask listeners always get 1. onEntriesQueried is sent only when the query
            // returned an array, and it passes true when that array is non-empty.
            final int status = TariffData.mTariffData.packages.size();
            for (TariffData$LoadModelsTask task : TariffData.mTariffData.tasks) {
                List<BillEntry>[] allEntries = TariffData$QueryEntriesTask.query(context, task.id, task.minDate, task.maxDate);
                for (TariffData$OnModelsLoadListener l : task.listeners) {
                    l.onInitialized(status);
                    if (allEntries != null) l.onEntriesQueried(allEntries.length > 0);
                }
                for (TariffData$LoadModelsTask$Task subTask : task.tasks)
                    for (TariffData$OnModelsLoadListener l : subTask.listeners) {
                        l.onInitialized(1);
                        if (allEntries != null) l.onEntriesQueried(allEntries.length > 0);
                    }
            }

            if (facetsLoadListener != null) {
                facetsLoadListener.onFacetsLoaded(TariffData.mTariffData.getSubscribeFacetList());
                facetsLoadListener = null;
            }
        }
    }
}
