package com.torviren.quavero.tariff;

import android.content.Context;
import android.util.Log;
import android.util.SparseArray;

import com.torviren.quavero.R;
import com.torviren.quavero.tariff.billentries.BillEntry;
import com.torviren.quavero.tariff.billtypes.BillType;
import com.torviren.quavero.tariff.billtypes.BillTypeCall;
import com.torviren.quavero.tariff.billtypes.BillTypeData;
import com.torviren.quavero.tariff.billtypes.BillTypeSms;
import com.torviren.quavero.tariff.plans.AbstractPackage;
import com.torviren.quavero.tariff.ui.PlansComparisonAdapter;
import com.torviren.quavero.util.BackgroundTask;
import com.torviren.quavero.util.TelephonyUtils;

import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Computes one package's comparison model from the queried bill entries in the background, then
 * stores it on its ModelsLoadTaskItem and notifies listeners on the main thread.
 */
class ModelsLoader extends BackgroundTask<List<BillEntry>, Void, PlansComparisonAdapter.Model> {

    private final Context mContext;
    final ModelsLoadTaskItem mLoadTaskItem;

    ModelsLoader(ModelsLoadTaskItem loadTaskItem, Context context, List<BillEntry>[] entries) {
        mLoadTaskItem = loadTaskItem;
        mContext = context.getApplicationContext();
        // One executor is shared by all loaders and created on first use, sized to the processor
        // count; core threads may time out so an idle pool keeps no threads.
        if (TariffData.loadModelsExecutor == null) {
            int processorsNum = Runtime.getRuntime().availableProcessors();
            TariffData.loadModelsExecutor = new ThreadPoolExecutor(processorsNum, processorsNum, 1, TariffData.LOADER_THREADS_KEEP_ALIVE_TIME_UNIT, new LoadModelsWorkQueue());
            TariffData.loadModelsExecutor.allowCoreThreadTimeOut(true);
        }
        // modelTask holds this item only while executeOnExecutor runs and is null again
        // afterwards.
        LoadModelsWorkQueue mwq = (LoadModelsWorkQueue)TariffData.loadModelsExecutor.getQueue(); 
        mwq.modelTask = loadTaskItem;
        executeOnExecutor(TariffData.loadModelsExecutor, entries);
        mwq.modelTask = null;
    }

    @Override
    protected void onPreExecute() {
        // A non-null loader marks the item as busy; cancel(), clear() and the update-completion
        // check below rely on it staying set until a result arrives.
        mLoadTaskItem.loader = this;
    }

    @Override
    protected void onPostExecute(PlansComparisonAdapter.Model result) {
        // A null result (interrupted, or no package after offers) leaves the item untouched,
        // including its loader reference.
        if (result != null) {
            mLoadTaskItem.loader = null;
            // An existing result means this run is a refresh: only the bill details are replaced
            // and the execution counter is not bumped, so each item counts once per round.
            boolean updated = mLoadTaskItem.result != null;
            if (!updated) {
                mLoadTaskItem.result = result;
                mLoadTaskItem.modelsTask.tasksExecutionNum++;
            } else {
                mLoadTaskItem.result.billDetails = result.billDetails;
            }
            Log.d("PackagesUpdate", "loading "+mLoadTaskItem.modelsTask.tasksExecutionNum);

            // Empty details need no holding, so the item leaves the details cache.
            if (result.billDetails.size() == 0) {
                mLoadTaskItem.modelsTask.tariffData.detailsHoldingTasksCache.remove(mLoadTaskItem);
            } else if (
                mLoadTaskItem.listeners.isEmpty() &&
                (
                    //리스너가 없으므로 bill 세부사항을 삭제한다.
                    mLoadTaskItem.tariffPackage.getName() == null ||
                    !mLoadTaskItem.tariffPackage.getName().equals(TariffData.selectedPlanName)
                )
                && !mLoadTaskItem.modelsTask.tariffData.detailsHoldingTasksCache.contains(mLoadTaskItem)
            ) {
                // Details are dropped when nothing listens, the package is not the selected plan
                // and the cache is not holding it; a refresh then reports nothing.
                mLoadTaskItem.result.billDetails = null;
                if (updated) {
                    return;
                }
            }

            // Only the live data set notifies listeners per item; an update set is reported all at
            // once after it has been swapped in below.
            if (mLoadTaskItem.modelsTask.tariffData == TariffData.mTariffData) {
                //Call loaded listeners
                //This item listeners first
                for (OnModelsLoadListener listener : mLoadTaskItem.listeners) {
                    if (mLoadTaskItem.result != null) {
                        listener.onModelLoaded(mLoadTaskItem.result);
                    }
                }
                //And general task listeners
                if (!updated) {
                    // General task listeners hear an item only on its first load, not on
                    // refreshes.
                    for (OnModelsLoadListener listener : mLoadTaskItem.modelsTask.listeners) {
                        if (mLoadTaskItem.result != null) {
                            listener.onModelLoaded(mLoadTaskItem.result);
                        }
                    }
                }
                // Once every item of the task has reported, the counter restarts and the models
                // are written out, except for suggested-model tasks.
                if (mLoadTaskItem.modelsTask.tasksExecutionNum >= mLoadTaskItem.modelsTask.tasks.size()) {
                    mLoadTaskItem.modelsTask.tasksExecutionNum = 0;

                    if (!TariffData.isSuggestedModelTaskId(mLoadTaskItem.modelsTask.id)) {
                        mLoadTaskItem.modelsTask.allTasksLoaded(mContext, mLoadTaskItem.modelsTask.id);
                    }
                }
            } else if (mLoadTaskItem.modelsTask.tariffData == TariffData.mTariffDataUpdate) {

                if (mLoadTaskItem.modelsTask.tasksExecutionNum >= mLoadTaskItem.modelsTask.tasks.size()) {
                    mLoadTaskItem.modelsTask.tasksExecutionNum = 0;

                    if (!TariffData.isSuggestedModelTaskId(mLoadTaskItem.modelsTask.id)) {
                        mLoadTaskItem.modelsTask.allTasksLoaded(mContext, mLoadTaskItem.modelsTask.id);
                    }
                }

                //Check: all update threads are complete?
                for (LoadModelsTask task: mLoadTaskItem.modelsTask.tariffData.tasks) {
                    // The update is swapped in only when no item of any update task still holds a
                    // loader; otherwise the last loader to finish does it.
                    for (ModelsLoadTaskItem item: task.tasks) {
                        if (item.loader != null) {
                            return;
                        }
                    }
                } //for tasks

                // Both references change under the queueing lock so the work queue iterator never
                // sees a half-switched pair.
                TariffData.tasksQueueingLock.lock();
                try {
                    TariffData.mTariffData = mLoadTaskItem.modelsTask.tariffData;
                    TariffData.mTariffDataUpdate = null;
                } finally {
                    TariffData.tasksQueueingLock.unlock();
                }

                TariffData.reloadCurrentBillTaskOrRemove(mContext, true);

                for (LoadModelsTask task: mLoadTaskItem.modelsTask.tariffData.tasks) {
                    int packagesCnt = mLoadTaskItem.modelsTask.tariffData.packages.size();
                    // Listeners are replayed for the new data set: the package count, whether
                    // entries exist, then every finished result.
                    List<BillEntry>[] entries = QueryEntriesTask.query(mContext, mLoadTaskItem.modelsTask.id, mLoadTaskItem.modelsTask.minDate, mLoadTaskItem.modelsTask.maxDate);
                    boolean hasData = entries != null && entries.length > 0;
                    for (OnModelsLoadListener listener: task.listeners) {
                        listener.onInitialized(packagesCnt);
                        listener.onEntriesQueried(hasData);
                    }

                    for (ModelsLoadTaskItem item: task.tasks) {
                        for (OnModelsLoadListener listener: task.listeners) {
                            if (item.result != null) {
                                listener.onModelLoaded(item.result);
                            }
                        }

                        for (OnModelsLoadListener listener: item.listeners) {
                            // Item listeners follow a single package, hence a count of 1.
                            listener.onInitialized(1);
                            listener.onEntriesQueried(hasData);
                            if (item.result != null) {
                                listener.onModelLoaded(item.result);
                            }
                        }

                    } //for items

                } //for tasks

            } //else

        } //if result != null

    } //onPostExecute()

    @Override
    protected PlansComparisonAdapter.Model doInBackground(List<BillEntry>... entries) {
        String countryCode = TelephonyUtils.getSimOrNetworkCountry(mContext);

        AbstractPackage tariffPackage;
        List<String> fnfList;
        SparseArray<PlansComparisonAdapter.Model.BillDetailsGroup[]> billDetailsGrouping;
        float totalUsageTax, totalUsageCharges, totalFixedCharges, totalFixedTax;
        PlansComparisonAdapter.Model.BillDetailItem[] details;

        // Calculation state is kept on the package object and reset below, so loaders sharing a
        // package must not interleave.
        synchronized (mLoadTaskItem.tariffPackage) {
            mLoadTaskItem.modelsTask.tariffData.initoffersMaps(mLoadTaskItem.modelsTask.tariffData.offers);

            // With no entries the base package is used as is: no offers are applied and the usage
            // tax is 0.
            if (entries.length == 0) {
                tariffPackage = mLoadTaskItem.tariffPackage;
                fnfList = null;
                totalUsageTax = 0f;
                billDetailsGrouping = new SparseArray<>();
            } else {
                BillType[] billTypes = new BillType[]{
                    new BillTypeCall(mLoadTaskItem.tariffPackage.getCarrier()),
                    new BillTypeSms(mLoadTaskItem.tariffPackage.getCarrier(), countryCode),
                    new BillTypeData()
                };
                mLoadTaskItem.tariffPackage.calculateAndStoreBills(mContext, entries, billTypes);
                // Interruption is checked between the heavy steps so cancel(true) stops early;
                // Thread.interrupted() also clears the flag, and null makes onPostExecute do
                // nothing.
                if (Thread.interrupted()) {
                    return null;
                }
                // Subscribed-model tasks use the subscribed offers map; every other task uses the
                // full offers map.
                tariffPackage = mLoadTaskItem.tariffPackage.applyOffers(
                    mContext, entries, billTypes,
                    TariffData.isSubscribedModelTaskId(mLoadTaskItem.modelsTask.id) ?
                        mLoadTaskItem.modelsTask.tariffData.getSubscribedOffersMap() : mLoadTaskItem.modelsTask.tariffData.offersObjectMap,
                    mLoadTaskItem.modelsTask.tariffData.mMobileDataTypeHolder.getNetworkTypeArray(mLoadTaskItem.modelsTask.id),
                    TariffData.isSubscribedModelTaskId(mLoadTaskItem.modelsTask.id)
                );
                if (Thread.interrupted() || tariffPackage == null) {
                    return null;
                }
                tariffPackage.calculateRecurringCharges(mLoadTaskItem.modelsTask.minDate, mLoadTaskItem.modelsTask.maxDate);
                totalUsageTax = tariffPackage.getTotalUsageTax();
                fnfList = tariffPackage.getFnfNumbersList();
                billDetailsGrouping = tariffPackage.getBillDetailsGrouping();
            } //else

            if (Thread.interrupted()) {
                return null;
            }
            totalUsageCharges = tariffPackage.getTotal();
            // Both fixed totals take the fixed tax value.
            totalFixedCharges = totalFixedTax = tariffPackage.getTotalFixedTax();
            details = tariffPackage.getBillDetail(totalUsageTax, totalFixedTax);

            // reset() runs while the package lock is still held.
            tariffPackage.reset();

        } //synchronized model mTariffPackage

        //Clear the map if none of its entries holds any bill details
        if (billDetailsGrouping != null) {
            // Example: groups with lengths 0 and 0 are cleared; lengths 0 and 2 keep the map.
            boolean hasEmpty = true;
            for (int i = 0, ie = billDetailsGrouping.size(); i < ie; i++) {
                if (billDetailsGrouping.valueAt(i).length > 0) {
                    hasEmpty = false;
                    break;
                }
            }
            if (hasEmpty) {
                billDetailsGrouping.clear();
            }
        }

        List<String> calculationStrings = tariffPackage.getCalculationMechanism();

        List<SubscriptionCode> packageSubscriptionCodes = tariffPackage.getSubscriptionCodes();

        // Whole MIN_MILLIS_PER_MONTH spans, truncated; a range shorter than one span gives 0,
        // which selects the zero plural form.
        int monthsCount = (int) ((mLoadTaskItem.modelsTask.maxDate - mLoadTaskItem.modelsTask.minDate) / TariffData.MIN_MILLIS_PER_MONTH);
        String perMonthStr = mContext.getResources().getQuantityString(R.plurals.label_package_plans_comparison_per_month, monthsCount, monthsCount);

        // The shown total is truncated to int, e.g. tax 10.4 + charges 50.3 + fixed tax 2.9 = 63.6
        // shows as 63.
        return new PlansComparisonAdapter.Model(
            mLoadTaskItem.index,
            tariffPackage.getCarrier(),
            tariffPackage.getNamesList().toArray(new String[0]),
            tariffPackage.getDescription(),
            tariffPackage.getCurrency(),
            (int) (totalUsageTax + totalUsageCharges + totalFixedTax),
            perMonthStr,
            tariffPackage.getPackageType(),
            details,
            calculationStrings,
            fnfList,
            billDetailsGrouping,
            packageSubscriptionCodes
        );
    }

}
