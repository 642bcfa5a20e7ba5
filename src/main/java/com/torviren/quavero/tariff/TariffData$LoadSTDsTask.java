package com.torviren.quavero.tariff;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.torviren.quavero.database.StdCodeTable;
import com.torviren.quavero.database.StdCode;
import com.torviren.quavero.database.UsageDatabase;
import com.torviren.quavero.util.CountryCodes;
import com.torviren.quavero.util.BackgroundTask;
import com.google.b.c.a_2;
import com.google.b.k;

import java.io.IOException;
import java.util.List;

/**
 * Fetches STD codes from the server, stores them in the database and then starts the packages
 * load. The static instance field allows one run at a time.
 */
class TariffData$LoadSTDsTask extends BackgroundTask<Void, Void, TariffData$LoadSTDsTask$ResultHolder> {
    private Context context;

    static boolean isRunning() {
        return instance != null;
    }

    static void cancel() {
        if (instance != null) instance.cancel(true);
    }

    private static TariffData$LoadSTDsTask instance;
    private String iso;

    private TariffData$LoadSTDsTask(Context context, String countryIso) {
        this.context = context;
        iso = countryIso;
    }

    static void startIfNotRunning(Context context, String iso) {
        if ((TariffData.mTariffData == null) && (instance == null)) {
            instance = new TariffData$LoadSTDsTask(context, iso);
            TariffData.initloadSTDsExecutor();
            instance.executeOnExecutor(TariffData.loadSTDsExecutor);
        }
    }

    @Override
    protected TariffData$LoadSTDsTask$ResultHolder doInBackground(Void... voids) {
        try {
            k gson = new k();
            String jsonStds = TariffData.loadSTDsFromServer(context);
            Log.d("STDJson", jsonStds);
            List<StdCode> stdCodes = gson.a(jsonStds, new a_2<List<StdCode>>() {

            }.getType());
            UsageDatabase db = UsageDatabase.getInstance(context);
            SQLiteDatabase rawDb = db.getRawWritableDatabase();
            // All inserts share one transaction. It is marked successful only after the last code,
            // so a failure on any code commits none of them.
            try {
                rawDb.beginTransaction();
                for (StdCode code : stdCodes) {
                    code.resolveNames(context);
                    StdCodeTable.insertStdCode(context, rawDb, code);
                }
                rawDb.setTransactionSuccessful();
            } finally {
                db.flush();
                rawDb.endTransaction();
            }
            return new TariffData$LoadSTDsTask$ResultHolder$STDsResultHolder(true);
        } catch (Exception e) {
            e.printStackTrace();
            return new TariffData$LoadSTDsTask$ResultHolder$ExceptionHolder(e);
        }
    }

    @Override
    protected void onPostExecute(TariffData$LoadSTDsTask$ResultHolder result) {
        // Cleared first, so a new load can start even if a listener below throws.
        instance = null;
        boolean stdsLoaded;
        try {
            stdsLoaded = result.isLoaded();
        } catch (Exception e) {
            if (e instanceof IOException && !TariffData.hasConnectivity(context)) TariffData$ConnectivityChangeReceiver
                    .register(context);
            // Reads the packages task's tempTariffData, which must be non-null here.
            for (TariffData$LoadModelsTask task : TariffData$LoadPackagesTask.tempTariffData.tasks) {
                for (TariffData$OnModelsLoadListener l : task.listeners) l.onError(e);
                for (TariffData$LoadModelsTask$Task subTask : task.tasks) {
                    for (TariffData$OnModelsLoadListener l : subTask.listeners)
                        l.onError(e);
                }
            }
            return;
        }
        // When offline with no stored tariff file, the packages load waits for the connectivity
        // receiver. Otherwise it starts now. The ISO flag is set in both cases.
        if (stdsLoaded) {
            if (!TariffData.hasConnectivity(context) && !TariffData.getFile(context).exists())
                TariffData$ConnectivityChangeReceiver.register(context);
            else
                TariffData$LoadPackagesTask.startIfNotRunning(context);
            CountryCodes.setIsoFlag(context, iso);
        }
    }
}
