package com.torviren.quavero.tariff;

import static com.torviren.quavero.tariff.MobileDataHandler.executorService;
import static com.torviren.quavero.tariff.MobileDataHandler.getDataEntries;
import static com.torviren.quavero.tariff.MobileDataHandler.initMobileDataExecutor;
import static com.torviren.quavero.tariff.MobileDataHandler.setInstallTime;
import static com.torviren.quavero.tariff.MobileDataHandler.setIsInstallTimeReal;
import static com.torviren.quavero.tariff.MobileDataHandler.setNoMobileDataUsage;
import static com.torviren.quavero.tariff.MobileDataHandler.updateDataInDb;

import android.content.Context;

import com.torviren.quavero.tariff.billentries.BillEntry;
import com.torviren.quavero.util.BackgroundTask;

import java.util.Calendar;
import java.util.List;

class DataFindingTask extends BackgroundTask<Long, Void, Long> {
    public DataFindingTask(Context context) {
        this.context = context;
    }

    public DataFindingTask(Context context, boolean shouldUpdateData) {
        this.context = context;
        this.shouldUpdateData = shouldUpdateData;
    }

    public void executeTask(Long... params) {
        initMobileDataExecutor();
        executeOnExecutor(executorService, params);
    }

    final Context context;
    boolean shouldUpdateData;

    /**
     * params[0] is the install time. This looks for one recorded row dated more than a month
     * before it.
     */
    @Override
    protected Long doInBackground(Long... params) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(params[0]);
        c.add(Calendar.MONTH, -1);
        long dateMin = c.getTimeInMillis();
        List<BillEntry> entryData = getDataEntries(context, dateMin, 1);
        return (null != entryData) && !entryData.isEmpty() ? entryData.get(0).date.getTime() : null;
    }

    @Override
    protected void onPostExecute(Long date) {
        // Both outcomes confirm the install time. A row found moves the install time back to its
        // date and clears the no-data flag.
        if (null == date) {
            setIsInstallTimeReal(context, true);
            setNoMobileDataUsage(context, true);
        } else {
            setInstallTime(context, date);
            setIsInstallTimeReal(context, true);
            setNoMobileDataUsage(context, false);
        }

        // Cleared after one use so this task triggers the update only once.
        if (shouldUpdateData) {
            updateDataInDb(context);
            shouldUpdateData = false;
        }
    }
}
