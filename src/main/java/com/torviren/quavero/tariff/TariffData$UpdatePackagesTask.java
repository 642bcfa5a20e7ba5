package com.torviren.quavero.tariff;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.g.c_2;

import com.torviren.quavero.util.AesCrypto;
import com.torviren.quavero.util.BackgroundTask;
import com.google.b.k;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Iterator;
import java.util.Objects;

class TariffData$UpdatePackagesTask extends BackgroundTask<Void, Void, TariffData> {
    static TariffData$UpdatePackagesTask instance;
    private final Context context;

    /**
     * instance stays set until onPostExecute, so another call in the meantime does nothing.
     */
    static void startIfNotRunning(Context context) {
        if (instance == null) {
            instance = new TariffData$UpdatePackagesTask(context);
            TariffData.initLoadPackagesExecutor();
            instance.executeOnExecutor(TariffData.loadPackagesExecutor);
        }
    }

    static void cancel() {
        if (instance == null)
            return;
        instance.cancel(true);
    }

    /**
     * @param context context, whose application context is kept for reading preferences and the data file
     * @throws NullPointerException if context is null
     */
    private TariffData$UpdatePackagesTask(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    protected TariffData doInBackground(Void... params) {
        TariffData result = null;
        try {
            k gson = TariffData.prepareGson(context);
            File file = TariffData.getFile(context);
            SharedPreferences shp = TariffData.getPreferences(context);
            String json = TariffData.loadFromServer(context);
            // The update is merged only when the server answered and isDataInside accepts the
            // reply. Otherwise result stays null and onPostExecute changes nothing.
            if (json != null && TariffData.isDataInside(json, context)) {
                // read and decrypt extant data
                TariffData data = gson.a(AesCrypto.decrypt(new String(new c_2(file).c())), TariffData.class);
                // apply the update
                data.update(gson.a(json, TariffData.class));
                // Do not forget to rewrite!
                TariffData.writeToFile(AesCrypto.encrypt(gson.b(data)), file);
                // Stored only after the file has been rewritten, so the saved date never runs
                // ahead of the file.
                shp.edit().putString("last updated", data.lastUpdate).commit();
                result = data;
            }
        } catch (IOException | GeneralSecurityException ex) {
            // A read, decrypt or write failure leaves result null, and the old data stays in use.
            ex.printStackTrace();
        }
        return result;
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    protected void onPostExecute(TariffData result) {
        // Cleared first, so a new update can start even when this one produced nothing.
        instance = null;
        if (result != null) {
            TariffData.tasksQueueingLock.lock();
            try {
                // The tasks of an earlier update that was never taken into use are cancelled
                // before it is replaced.
                if (TariffData.mTariffDataUpdate != null)
                    for (TariffData$LoadModelsTask task : TariffData.mTariffDataUpdate.tasks)
                        task.cancel();
                TariffData.mTariffDataUpdate = result;
                TariffData.savedBillsObsoleted(context);
                // Needs mTariffData to be set. The holder is shared with the new instance, not
                // rebuilt.
                TariffData.mTariffDataUpdate.mMobileDataTypeHolder = TariffData.mTariffData.mMobileDataTypeHolder;
                // launch the current tasks again on the new data instance
                Iterator<TariffData$LoadModelsTask> itr = TariffData.mTariffData.tasks.iterator();
                while (itr.hasNext()) {
                    TariffData$LoadModelsTask oldTask = itr.next();
                    // The old tasks stay in mTariffData. Each one gets a twin on the new instance
                    // with the same id, date range and listeners, and the twin is started at once.
                    TariffData$LoadModelsTask newTask = new TariffData$LoadModelsTask(Objects.requireNonNull(TariffData.mTariffDataUpdate), oldTask.id);
                    newTask.setDateRange(oldTask.minDate, oldTask.maxDate);
                    newTask.listeners.addAll(oldTask.listeners);
                    for (TariffData$LoadModelsTask$Task task1 : oldTask.tasks)
                        newTask.addListeners(task1.name, task1.listeners);
                    TariffData.mTariffDataUpdate.tasks.add(newTask);
                    newTask.execute(context);
                }
            } finally {
                TariffData.tasksQueueingLock.unlock();
            }
        }
    }
}
