package com.torviren.quavero.tariff;

import static com.torviren.quavero.tariff.MobileDataHandler.dataInsertionLock;
import static com.torviren.quavero.tariff.MobileDataHandler.deleteEntries;
import static com.torviren.quavero.tariff.MobileDataHandler.executorService;
import static com.torviren.quavero.tariff.MobileDataHandler.initMobileDataExecutor;
import static com.torviren.quavero.tariff.MobileDataHandler.insertInDatabase;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.torviren.quavero.database.UsageDatabase;
import com.torviren.quavero.tariff.billentries.BillEntry;
import com.torviren.quavero.tariff.billentries.BillEntryData;
import com.torviren.quavero.util.BackgroundTask;

import java.util.List;

class DataInsertionTask extends BackgroundTask<Void, Void, Boolean> {
    final List<BillEntry> entriesList;
    final long maxDate;
    final long mintDate;
    final int id;
    private final Context context;

    public DataInsertionTask(Context context, int billingCycleId, List<BillEntry> entryData,
                             long dateMin, long dateMax) {
        this.context = context;
        id = billingCycleId;
        entriesList = entryData;
        mintDate = dateMin;
        maxDate = dateMax;
    }

    public void execute() {
        initMobileDataExecutor();
        executeOnExecutor(executorService);
    }

    @Override
    protected Boolean doInBackground(Void... params) {

        UsageDatabase usageDatabase = UsageDatabase.getInstance(context);
        SQLiteDatabase db = usageDatabase.getRawWritableDatabase();

        /*
        * We use a global lock here to avoid creating a new one for each data insertion task
        * which could potentially be there for each billing cycle. But the problem arises that a
        * task can be run whenever and we wish to prevent simultaneous insertion of these values
        * either by the same task or by different instances of the said task.
        * */
        dataInsertionLock.lock();
        try {

            // Delete and insert share one transaction: any failure returns before
            // setTransactionSuccessful, and endTransaction rolls back, leaving the old rows in
            // place.
            db.beginTransaction();
            deleteEntries(db, mintDate, maxDate);

            for (final BillEntry entry : entriesList) {
                // Every entry must be a BillEntryData; any other type throws, is caught, and the
                // range is rolled back.
                BillEntryData dataEntry = (BillEntryData) entry;
                insertInDatabase(
                        dataEntry.bytesTx * 1024L,
                        dataEntry.bytesRx * 1024L,
                        dataEntry.date.getTime(),
                        dataEntry.networkType,
                        dataEntry.address,
                        db
                );
            }

            usageDatabase.mobileBytesTable.notifyChange();
            db.setTransactionSuccessful();
        } catch (Exception alfa) {
            return false;
        } catch (Throwable alfa) {
            return false;
        } finally {
            // Runs on the failure returns too. The lock is released last, so the next task starts
            // only after this transaction has ended.
            usageDatabase.flush();
            db.endTransaction();
            dataInsertionLock.unlock();
        }
        return true;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // Only the task whose period equals that of choice 2 resets the executor, clears the
        // no-data flag and reloads the bill model. Tasks already queued still run on the old
        // executor.
        if (success && (TariffData.BILLING_PERIOD_CHOICES[id] ==
                TariffData.BILLING_PERIOD_CHOICES[2])) {
            MobileDataHandler.executorService = null;
            MobileDataHandler.setNoMobileDataUsage(context, false);
            TariffData.loadSubscribedBillModelSafely(context, null, true);
        }
    }
}
