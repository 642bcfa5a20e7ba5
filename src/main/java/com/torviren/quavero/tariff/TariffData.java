package com.torviren.quavero.tariff;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.support.v4.util.AtomicFile;
import android.text.TextUtils;
import android.util.Log;

import com.quavero.api.model.PackagesResponse;
import com.quavero.api.model.StdListResponse;
import com.torviren.quavero.DataRange;
import com.torviren.quavero.tariff.adjusters.Adjuster;
import com.torviren.quavero.tariff.billentries.BillEntry;
import com.torviren.quavero.tariff.consumers.Consumers$Consumer;
import com.torviren.quavero.tariff.filters.Filter;
import com.torviren.quavero.tariff.limiters.Limiter;
import com.torviren.quavero.tariff.plans.AbstractOffer;
import com.torviren.quavero.tariff.plans.AbstractPackage;
import com.torviren.quavero.tariff.plans.SubscriptionFacet;
import com.torviren.quavero.tariff.plans.TariffPackage;
import com.torviren.quavero.tariff.subscription.SubscriptionUtils;
import com.torviren.quavero.tariff.ui.PlansComparisonAdapter$Model$TariffDetailItem;
import com.torviren.quavero.tariff.validity.Validity;
import com.torviren.quavero.util.AesCrypto;
import com.torviren.quavero.util.LocationFilterTypeAdapter;
import com.torviren.quavero.util.KindTypeAdapter;
import com.torviren.quavero.util.CountryCodes;
import com.torviren.quavero.util.TelephonyUtils;
import com.torviren.quavero.util.TariffOfferAdapter;
import com.torviren.quavero.util.CredentialProvider;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.UnknownHostException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * Holds the tariff packages and offers for the SIM or network country. It also runs the static
 * machinery that loads them, queues the per-period bill model tasks and tracks their listeners.
 * Each task list keeps tasks that have listeners ahead of tasks that have none. The listener moves
 * below rely on that order.
 */
public class TariffData {
    public static final String TAG = "TariffData";

    private static final float DEFAULT_HASH_MAP_LOAD_FACTOR = 0.75f;
    private static final String PREFS_NAME = "packages";
    private static final String FILE_NAME = "packages.json";

    /**
     * mTariffData is the current data. mTariffDataUpdate is a second instance that is walked after
     * it whenever both exist. Until mTariffData is set, LoadPackagesTask.tempTariffData stands in
     * for it.
     */
    static TariffData mTariffData, mTariffDataUpdate;
    private static final String KEY_LAST_UPDATED = "last updated";


    public static final String KEY_SELECTED_PLAN_NAME = "selectedPlanName";
    private static final String KEY_BILLING_MONTHS = "billing_months_";
    private static final String KEY_COUNTRY_ISO = "country_iso";
    public static final String KEY_START_END_PEROID = "start_end_peroid_";
    public static final String KEY_CURRENT_BILL_LAST_TIME = "current_bill_time";
    public static final String KEY_SUGGESTED_OFFERS_NAME = "suggested_offers_name";

    private static final String FILE_MODELS = "file_modles_";

    private static final long LOADER_THREADS_KEEP_ALIVE_TIME = 1L;
    static final TimeUnit LOADER_THREADS_KEEP_ALIVE_TIME_UNIT = TimeUnit.SECONDS;

    /**
     * Guards every task list and QueryEntriesTask.tasks. Any code that reorders, adds or removes
     * tasks must hold it.
     */
    static final Lock tasksQueueingLock = new ReentrantLock();
    /**
     * Only its write lock is taken here, around the package file write.
     */
    private static final ReentrantReadWriteLock readWriteLock = new ReentrantReadWriteLock();

    @Expose
    List<AbstractOffer> offers = new ArrayList<>();
    @Expose
    List<TariffPackage> packages = new ArrayList<>();
    @Expose
    private List<String> deleted_offers = new ArrayList<>();
    @Expose
    private List<String> deleted_packages = new ArrayList<>();
    @Expose
    String lastUpdate;
    /**
     * Ordered list of model tasks. Tasks that have listeners come first, and tasks without
     * listeners follow.
     */
    final List<TariffData$LoadModelsTask> tasks = new LinkedList<>();
    static String selectedPlanName;
    public static final int LAST_BILL_PERIOD_INDEX = 0;

    /**
     * The two current-bill ids share the task lists with the billing period indices 0 to 2, and
     * they do not collide with them.
     */
    public static final int SUBSCRIBED_CURRENT_BILL_ID = 100;
    public static final int SUGGESTED_CURRENT_BILL_ID = 101;

    static ExecutorService loadPackagesExecutor, loadSTDsExecutor;
    static ThreadPoolExecutor loadModelsExecutor;
    static ExecutorService modelsReadWriteExecutor;
    private static final int DETAILS_HOLDING_TASKS_CACHE_INITIAL_CAPACITY = 2;
    /**
     * Works out to 2 - 1 = 1, so the details-holding cache is trimmed to at most one counted task.
     */
    private static final int BILL_DETAILS_CACHE_TASKS_LIMIT = DETAILS_HOLDING_TASKS_CACHE_INITIAL_CAPACITY - 1;
    /**
     * A LinkedHashSet iterates in insertion order, so trimming drops the oldest cached details
     * first.
     */
    final Set<TariffData$LoadModelsTask$Task> detailsHoldingTasksCache = new LinkedHashSet<>(DETAILS_HOLDING_TASKS_CACHE_INITIAL_CAPACITY, DEFAULT_HASH_MAP_LOAD_FACTOR);

    static boolean isPreloaded;

    final Map<String, AbstractOffer> offersObjectMap = new ConcurrentHashMap<>();

    /**
     * Fills the map only while it is empty, so later calls do nothing. When two offers share a
     * real name, the later one replaces the earlier.
     */
    public void initoffersMaps(List<AbstractOffer> offers) {
        if (offersObjectMap.isEmpty()) {
            for (AbstractOffer abstractOffer : offers) {
                abstractOffer.initNullFields();
                offersObjectMap.put(abstractOffer.getRealName(), abstractOffer);
            }
        }
    }

    /**
     * Builds a new map on each call, holding only the offers whose real name is in the subscribed
     * list.
     */
    final Map<String, AbstractOffer> getSubscribedOffersMap() {
        final List<AbstractOffer> calibratedOffers = new ArrayList<>();
        final List<String> subscribedOffers = SubscriptionUtils.getSubscribedOffers();
        final Map<String, AbstractOffer> subscribedOffersMap = new HashMap<>();
        for (Map.Entry<String, AbstractOffer> entry : offersObjectMap.entrySet()) {
            if (subscribedOffers.contains(entry.getKey())) {
                subscribedOffersMap.put(entry.getKey(), entry.getValue());
            }
        }
        return subscribedOffersMap;
    }

    public static boolean isSubscribedModelTaskId(int id) {
        return SUBSCRIBED_CURRENT_BILL_ID == id;
    }

    public static boolean isSuggestedModelTaskId(int id) {
        return SUGGESTED_CURRENT_BILL_ID == id;
    }

    /**
     * Merges an incremental update into this data by name. Added entries replace existing ones of
     * the same name. Deleted packages are removed after the additions, so a package that is both
     * added and deleted ends up removed. The rebuilt lists follow HashMap order, not the earlier
     * order.
     */
    public void update(TariffData tariffUpdate) {
        Map<String, TariffPackage> map = new HashMap<>();
        for (TariffPackage pk : packages) {
            map.put(pk.getName(), pk);
        }
        Map<String, AbstractOffer> omap = new HashMap<>();
        for (AbstractOffer of : offers) {
            omap.put(of.getRealName(), of);
        }
        if (tariffUpdate.packages.size() > 0) {
            for (TariffPackage pk : tariffUpdate.packages) {
                map.put(pk.getName(), pk);
                Log.d("JsonUpdate", "adding package " + pk.getName());

            }
        }

        if (tariffUpdate.offers.size() > 0) {
            for (AbstractOffer of : tariffUpdate.offers) {
                omap.put(of.getRealName(), of);
                Log.d("JsonUpdate", "adding Offer " + of.getRealName());
                String[] packageName = of.getParentPackagesNames();
                for (String name : packageName) {
                    if (map.containsKey(name)) {
                        Log.d("JsonUpdate", "package name " + name);
                        List<String> offerList = map.get(name).getAvailableOffersNames();
                        // The binary search below needs a sorted list. As a side effect, the
                        // package's offer list stays sorted.
                        Collections.sort(offerList);
                        int pos = Collections.binarySearch(offerList, of.getRealName());
                        // A negative result means the name is absent, so an offer name is never
                        // added twice to a package.
                        if (pos < 0) {
                            offerList.add(of.getRealName());
                            Log.d("JsonUpdate", "add to " + name);
                        }
                    } else {
                        Log.d("JsonUpdate", "package name " + name);
                    }


                }
            }
        }
        if (tariffUpdate.deleted_packages.size() > 0) {
            for (String pk : tariffUpdate.deleted_packages) {
                map.remove(pk);
                Log.d("JsonUpdate", "removing package " + pk);
            }
        }
        if (tariffUpdate.deleted_offers.size() > 0) {
            for (String of : tariffUpdate.deleted_offers) {
                // Each parent package drops every occurrence of the offer name, not just the
                // first.
                if (omap.containsKey(of)) {
                    AbstractOffer offer = omap.get(of);
                    Log.d("JsonUpdate", "Deleting Offer " + offer.getRealName());
                    for (String name : offer.getParentPackagesNames()) {
                        if (map.containsKey(name)) {
                            Log.d("JsonUpdate", "Before " + map.get(name).getAvailableOffersNames());
                            map.get(name).getAvailableOffersNames().removeAll(Collections.singleton(offer.getRealName()));
                            Log.d("JsonUpdate", "removed from " + name);
                            Log.d("JsonUpdate", "After " + map.get(name).getAvailableOffersNames());
                        }
                    }

                }
                omap.remove(of);
            }
        }
        packages = new ArrayList<>(map.values());
        offers = new ArrayList<>(omap.values());
        lastUpdate = tariffUpdate.lastUpdate;
    }

    /**
     * True when the update carries any addition or deletion. It is parsed with the same adapters
     * as full data.
     */
    public static boolean isDataInside(String update, Context context) {
        TariffData data = prepareGson(context).fromJson(update, TariffData.class);
        return (data.packages.size() > 0 || data.offers.size() > 0 || data.deleted_packages.size() > 0 || data.deleted_offers.size() > 0);
    }

    /**
     * Months covered by each billing period index. Index 0 is 1 month, index 1 is 3 and index 2 is
     * 6.
     */
    public static final int[] BILLING_PERIOD_CHOICES = {1, 3, 6};

    private static final String BILLING_START_END_FORMAT = "%s,%s";

    private final List<SubscriptionFacet> mSubscribeFacetList = new ArrayList<>();

    TariffData$MobileDataTypeHolder mMobileDataTypeHolder = new TariffData$MobileDataTypeHolder();

    static public String getSelectedPlanName(Context context) {
        SharedPreferences prefs = getPreferences(context);
        return prefs.getString(KEY_SELECTED_PLAN_NAME, null);
    }

    /**
     * A new Gson is built on each call because the BillCalculator adapter is bound to the country
     * at call time. Polymorphic fields are resolved against the package prefix given to each
     * KindTypeAdapter.
     */
    static Gson prepareGson(Context context) {
        return new GsonBuilder()
                .registerTypeAdapter(AbstractOffer.class, new TariffOfferAdapter())
                .registerTypeAdapter(Filter.class, new KindTypeAdapter("com.torviren.quavero.tariff.filters."))
                .registerTypeAdapter(Limiter.class, new KindTypeAdapter("com.torviren.quavero.tariff.limiters."))
                .registerTypeAdapter(Adjuster.class, new KindTypeAdapter("com.torviren.quavero.tariff.adjusters."))
                .registerTypeAdapter(Consumers$Consumer.class, new KindTypeAdapter("com.torviren.quavero.tariff.consumers."))
                .registerTypeAdapter(Validity.class, new KindTypeAdapter("com.torviren.quavero.tariff.validity."))
                .registerTypeAdapter(BillCalculator.class, new LocationFilterTypeAdapter(TelephonyUtils.getSimOrNetworkCountry(context)))
                .a().create();
    }

    /**
     * One thread with an unbounded queue, so loads run one at a time in submission order. The core
     * thread times out after 1 second idle, so no idle thread is kept.
     */
    static void initLoadPackagesExecutor() {
        if (null == loadPackagesExecutor) {
            ThreadPoolExecutor loadPackagesThreadPool = new ThreadPoolExecutor(1, 1,
                    LOADER_THREADS_KEEP_ALIVE_TIME, LOADER_THREADS_KEEP_ALIVE_TIME_UNIT,
                    new LinkedBlockingQueue<Runnable>());
            loadPackagesThreadPool.allowCoreThreadTimeOut(true);
            loadPackagesExecutor = loadPackagesThreadPool;
        }
    }

    static void initloadSTDsExecutor() {
        if (null == loadSTDsExecutor) {
            ThreadPoolExecutor loadSTDsThreadPool = new ThreadPoolExecutor(1, 1,
                    LOADER_THREADS_KEEP_ALIVE_TIME, LOADER_THREADS_KEEP_ALIVE_TIME_UNIT,
                    new LinkedBlockingQueue<Runnable>());
            loadSTDsThreadPool.allowCoreThreadTimeOut(true);
            loadSTDsExecutor = loadSTDsThreadPool;
        }
    }

    @SuppressLint("CommitPrefEdits")
    static String loadSTDsFromServer(Context context) throws IOException,
            InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        String countryCode = TelephonyUtils.getSimOrNetworkCountry(context);
        StdListResponse s = CredentialProvider.getCredential(context).getStdList(countryCode).execute();
        // A null success flag counts as failure.
        boolean success = s.getSuccess() != null && s.getSuccess();

        if (!success) {
            return null;
        }
        String data = s.getData();

        if (TextUtils.isEmpty(data)) {
            return null;
        }
        return AesCrypto.decrypt(data);
    }

    /**
     * Returns the decrypted package JSON, or null when the server reports failure or sends no
     * data. A change of country deletes the cached file, clears the selected plan and stores the
     * new ISO, so the next request is a full download.
     */
    @SuppressLint("CommitPrefEdits")
    static String loadFromServer(Context context) throws IOException,
            InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        SharedPreferences prefs = getPreferences(context);
        File file = getFile(context);
        String countryCode = TelephonyUtils.getSimOrNetworkCountry(context);
        if (!countryCode.equalsIgnoreCase(prefs.getString(KEY_COUNTRY_ISO, null))) {
            // The country changed: drop the cached packages and the selected plan
            file.delete();
            SharedPreferences.Editor ed = prefs.edit();
            ed.putString(KEY_SELECTED_PLAN_NAME, null);
            ed.putString(KEY_COUNTRY_ISO, countryCode);
            ed.commit();
        }
        String last_update;
        if (!file.exists()) {
            // With no cached file, "0" asks the server for everything.
            last_update = String.valueOf(0);
        } else {
            last_update = prefs.getString(KEY_LAST_UPDATED, String.valueOf(0));
        }

        PackagesResponse s = CredentialProvider.getCredential(context).getPackages(last_update, countryCode).execute();
        boolean success = s.getSuccess() != null && s.getSuccess();

        if (!success) {
            return null;
        }
        String data = s.getData();
        if (TextUtils.isEmpty(data)) {
            return null;
        }
        // Incremental responses are only decrypted. Full downloads are also written to the file,
        // still encrypted, so the file always holds the whole encrypted payload.
        if (file.exists() && !last_update.equals(String.valueOf(0))) {
            return AesCrypto.decrypt(data);
        } else {
            writeToFile(data, file);
            return AesCrypto.decrypt(data);
        }
    }

    static File getFile(Context context) {
        return new File(context.getFilesDir(), FILE_NAME);
    }

    static File getModlesFile(Context context, int billingPeriodId) {
        return new File(context.getFilesDir(), FILE_MODELS + billingPeriodId);
    }

    /**
     * Reads until the buffer, sized from the file length, is full or the stream ends. It decodes
     * with the platform default charset, as writeToFile encodes with it.
     */
    private static String readFile(File file) throws IOException {

        FileInputStream stream = new FileInputStream(file);

        byte[] buffer = new byte[(int) file.length()];
        int size = buffer.length;
        int readCount;
        for (int pos = 0; pos < size; pos += readCount) {
            readCount = stream.read(buffer, pos, size - pos);
            if (readCount == -1) {
                break;
            }
        }

        stream.close();
        return new String(buffer);
    }

    /**
     * Writes through AtomicFile, so on any exception or error the old file is restored. The write
     * lock is held for the whole write and released in finally.
     */
    static void writeToFile(String data, File file) throws IOException {
        readWriteLock.writeLock().lock();
        final byte[] dataArray = data.getBytes();
        final AtomicFile fileAtomic = new AtomicFile(file);
        FileOutputStream stream = fileAtomic.startWrite();
        try {
            stream.write(dataArray);
            fileAtomic.finishWrite(stream);
        } catch (IOException e) {
            fileAtomic.failWrite(stream);
            throw e;
        } catch (RuntimeException e) {
            fileAtomic.failWrite(stream);
            throw e;
        } catch (Error e) {
            fileAtomic.failWrite(stream);
            throw e;
        } finally {
            readWriteLock.writeLock().unlock();
        }
    }

    public static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public String getBills() {
        StringBuilder builder = new StringBuilder();
        for (AbstractPackage pack : packages) {
            builder.append("Name: " + pack.getName() + "\n");
            builder.append("Description: " + pack.getDescription() + "\n");
            builder.append(pack.getBills());
        }
        return builder.toString();
    }

    /**
     * Returns no entries before anything is loaded, or the temporary data while packages are still
     * loading. Once loaded, it returns the current data, followed by the update data when one
     * exists.
     */
    static TariffData[] getPackagesList() {
        if (mTariffData == null) {
            if (TariffData$LoadPackagesTask.tempTariffData == null) {
                return new TariffData[0];
            }
            return new TariffData[]{TariffData$LoadPackagesTask.tempTariffData};
        } else if (TariffData.mTariffDataUpdate == null) {
            return new TariffData[]{mTariffData};
        }
        return new TariffData[]{mTariffData, TariffData.mTariffDataUpdate};
    }

    /**
     * Returns null when no suggested names were ever stored.
     */
    static public String[] getSuggestOffersName(Context context) {
        Gson gson = new Gson();
        String suggestOffersNameJson = TariffData.getPreferences(context).getString(KEY_SUGGESTED_OFFERS_NAME, null);
        return gson.fromJson(suggestOffersNameJson, new TypeToken<String[]>() {
        }.getType());
    }

    /**
     * Built lazily and cached, so the list is filled only while it is empty. Each offer must have
     * at least one calculation mechanism, because the first one is used. Its class simple name
     * must start with at least "TariffOffer".length() characters, because the type shown is the
     * rest of that name.
     */
    final List<SubscriptionFacet> getSubscribeFacetList() {
        List<SubscriptionFacet> facetList = mSubscribeFacetList;
        if (facetList.isEmpty()) {
            for (final AbstractOffer offer : offers) {
                List<PlansComparisonAdapter$Model$TariffDetailItem[]> calculateMechanism = offer.getCalculationMechanism();
                final SubscriptionFacet facet = new SubscriptionFacet(
                        offer.getRealName(),
                        offer.getCarrier(),
                        offer.getSubcriptionCharges(),
                        calculateMechanism.get(0),
                        offer.getClass().getSimpleName().substring("TariffOffer".length()),
                        offer.getPackageType(),
                        offer.getSubscriptionCode(),
                        offer.getParentPackagesNames()
                );
                facetList.add(facet);
            }

        }
        return mSubscribeFacetList;
    }

    public static void registerActivityLifecycleCallbacksListener(Context context) {
        // Activity lifecycle callbacks exist only from API 14 on.
        if (Build.VERSION.SDK_INT >= 14) {
            TariffData$ActivityLifecycleCallbacksListener.register(context);
        }
    }

    private static void unregisterActivityLifecycleCallbacksListener(Context context) {
        if (Build.VERSION.SDK_INT >= 14) {
            TariffData$ActivityLifecycleCallbacksListener.unregister(context);
        }
    }

    /**
     * Does nothing when bills are off in the country. With loaded data the listener is called at
     * once. Otherwise it is handed to the running packages load, and if no load is running it is
     * not called at all.
     */
    public static void loadSubscribeFacets(final Context context, final TariffData$OnFacetsLoadListener listener) {
        if (BillsFeatureSpectator.isBillsOnInCountry(TelephonyUtils.getSimOrNetworkCountry(context))) {
            if (null != TariffData.mTariffData) {

                listener.onFacetsLoaded(TariffData.mTariffData.getSubscribeFacetList());

            } else {
                if (null != TariffData$LoadPackagesTask.instance) {
                    TariffData$LoadPackagesTask.instance.setFacetsLoadListener(listener);
                }
            }
        }
    }

    /**
     * Queues model loads, without listeners, for every billing period index, only once until
     * shutdownAndClearCaches resets isPreloaded.
     */
    public static void preloadModelsForDefaultRanges(Context context) {

        String countryCode = TelephonyUtils.getSimOrNetworkCountry(context);
        if (BillsFeatureSpectator.isBillsOnInCountry(countryCode)) {

            if (!TariffData.isPreloaded) {
                for (int i = 0; i < TariffData.BILLING_PERIOD_CHOICES.length; i++) {
                    TariffData.loadModels(context, i, null);
                }
                unregisterActivityLifecycleCallbacksListener(context);
                TariffData.isPreloaded = true;
            }
        }
    }

    public static void loadModelsSafely(final Context context, final int billingPeriodId, final TariffData$OnModelsLoadListener listener) {
        if (BillsFeatureSpectator.isBillsOnInCountry(TelephonyUtils.getSimOrNetworkCountry(context))) {
            loadModels(context, billingPeriodId, listener);
        }

    }

    /**
     * billingPeriodId must be 0 to 2, since it indexes BILLING_PERIOD_CHOICES.
     */
    public static void loadModels(final Context context, final int billingPeriodId, final TariffData$OnModelsLoadListener listener) {
        loadModels(context, billingPeriodId, null, listener);
    }

    public static void loadModels(final Context context, final int billingPeriodId, final String planName, final TariffData$OnModelsLoadListener listener) {
        Calendar calendar = DataRange.getBillingCycleCalendar(context);
        long maxDate = calendar.getTimeInMillis();
        // Steps back from the billing cycle start by the period's months. Index 1 covers 3 months
        // before that start.
        calendar.add(Calendar.MONTH, -BILLING_PERIOD_CHOICES[billingPeriodId]);
        loadModels(context, billingPeriodId, calendar.getTimeInMillis(), maxDate, planName, listener);
    }

    public static void loadSubscribedBillModelSafely(final Context context, final TariffData$OnModelsLoadListener listener, final boolean isCurrentBillCycle) {
        if (BillsFeatureSpectator.isBillsOnInCountry(TelephonyUtils.getSimOrNetworkCountry(context))) {

            TariffData.loadSubscribedBillModel(context, listener, isCurrentBillCycle);
        }
    }

    public static void loadSubscribedBillModel(final Context context, final TariffData$OnModelsLoadListener listener, final boolean isCurrentBillCycle) {
        TariffData.loadCurrentBillModel(context, SUBSCRIBED_CURRENT_BILL_ID, listener, isCurrentBillCycle);
    }

    public static void loadSuggestedBillModelSafely(final Context context, final TariffData$OnModelsLoadListener listener, final boolean isCurrentBillCycle) {
        if (BillsFeatureSpectator.isBillsOnInCountry(TelephonyUtils.getSimOrNetworkCountry(context))) {
            TariffData.loadSuggestedBillModel(context, listener, isCurrentBillCycle);
        }
    }

    public static void loadSuggestedBillModel(final Context context, final TariffData$OnModelsLoadListener listener, final boolean isCurrentBillCycle) {
        TariffData.loadCurrentBillModel(context, SUGGESTED_CURRENT_BILL_ID, listener, isCurrentBillCycle);
    }

    /**
     * Loads the bill of the selected plan from the billing cycle start up to a stored end time. It
     * returns without loading when no plan is selected.
     */
    public static void loadCurrentBillModel(final Context context, final int currentBillSwitch, final TariffData$OnModelsLoadListener listener, boolean reloadCurrentBill) {

        final String planName = TariffData.getPreferences(context).getString(TariffData.KEY_SELECTED_PLAN_NAME, null);

        if (planName != null) {
            selectedPlanName = planName;
        } else {
            return;
        }
        Calendar cal = DataRange.getBillingCycleCalendar(context);
        long minDate = cal.getTimeInMillis();
        cal = Calendar.getInstance();
        // With no stored time the default is now. Then maxDate - lastTime is minus one hour, so
        // the first call without a forced reload ends its range at now.
        long lastTime = getPreferences(context).getLong(KEY_CURRENT_BILL_LAST_TIME, cal.getTimeInMillis());
        cal.add(Calendar.HOUR_OF_DAY, -1);
        long maxDate = cal.getTimeInMillis();
        // The end time moves only once it is at least an hour behind now minus one hour, or on a
        // forced reload. Between those points the same range is passed, so the existing task is
        // not reloaded. Example: stored 10:00, now 12:05, maxDate 11:05, the gap is 65 minutes, so
        // the end becomes 11:05.
        if (((maxDate - lastTime) >= RE_CALCULATE_DURATION) || reloadCurrentBill) {
            getPreferences(context).edit().putLong(KEY_CURRENT_BILL_LAST_TIME, maxDate).commit();
            lastTime = maxDate;

            removeCurrentBillTask();
        }
        TariffData.loadModels(context, currentBillSwitch, minDate, lastTime, planName, listener);
    }

    /**
     * Uses long arithmetic from 24L. The Gregorian least maximum day of month is 28, so this is 28
     * × 86,400,000 = 2,419,200,000 ms.
     */
    final static long MIN_MILLIS_PER_MONTH = 24L * 60 * 60 * 1000 * Calendar.getInstance(Locale.US).getLeastMaximum(Calendar.DAY_OF_MONTH);
    /**
     * One hour in milliseconds. It fits in int arithmetic.
     */
    final static long RE_CALCULATE_DURATION = 60 * 60 * 1000;   // 3600000;

    public static void reloadCurrentBillTaskOrRemove(final Context context, final boolean reloadTask) {
        if (reloadTask) {
            loadSubscribedBillModel(context, null, true);
        } else {
            removeCurrentBillTask();

        }
    }

    /**
     * Under the queueing lock, cancels and removes the subscribed and suggested current-bill tasks
     * and their entry queries. It does nothing before packages are loaded.
     */
    private static void removeCurrentBillTask() {
        if (mTariffData != null) {
            tasksQueueingLock.lock();
            final ListIterator<TariffData$LoadModelsTask> tasksIterator = mTariffData.tasks.listIterator();
            while (tasksIterator.hasNext()) {
                final TariffData$LoadModelsTask task = tasksIterator.next();
                if (isSubscribedModelTaskId(task.id) || isSuggestedModelTaskId(task.id)) {
                    task.cancel();
                    tasksIterator.remove();
                }
            }
            final Iterator<TariffData$QueryEntriesTask> queryTasksIterator = TariffData$QueryEntriesTask.tasks.iterator();
            while (queryTasksIterator.hasNext()) {
                final TariffData$QueryEntriesTask queryTask = queryTasksIterator.next();
                if (isSubscribedModelTaskId(queryTask.id) || isSuggestedModelTaskId(queryTask.id)) {
                    if (queryTask.loader != null) {
                        queryTask.loader.cancel(false);
                    }
                    queryTasksIterator.remove();
                }
            }
            tasksQueueingLock.unlock();
        }
    }

    public static void loadModels(final Context context, final int billingPeriodId, long minDate, long maxDate, TariffData$OnModelsLoadListener listener) {
        loadModels(context, billingPeriodId, minDate, maxDate, null, listener);
    }

    /**
     * Ensures packages are loading or updating, then finds or creates the task for id in each
     * tariff data. It attaches the listener and reports the state already known to it. The task
     * for id may be reordered so that listened tasks stay ahead of unlistened ones.
     */
    public static void loadModels(final Context context, final int id, long minDate, long maxDate, String planName, TariffData$OnModelsLoadListener listener) {

        final boolean connected = hasConnectivity(context);
        // The first call registers the change listeners. A supported country without its ISO flag
        // needs the STD list first, and waits for connectivity when offline. Offline with no
        // cached file also waits. Otherwise the packages load from the file or the server.
        if (mTariffData == null) {
            TariffData$ComponentCallbacksListener.register(context);
            TariffData$DefaultPreferencesChangeListener.register(context);
            TariffData$PreferencesChangeListener.register(context);
            TariffData$NoDataSharePrefsChangeListener.register(context);
            if (TariffData$LoadPackagesTask.tempTariffData == null) {
                TariffData$LoadPackagesTask.tempTariffData = new TariffData();
            }
            String countryCode = TelephonyUtils.getSimOrNetworkCountry(context);


            if (CountryCodes.isSupportedCountry(countryCode) && !CountryCodes.hasIsoFlag(context, countryCode)) {
                if (connected) {
                    TariffData$LoadSTDsTask.startIfNotRunning(context, countryCode);
                } else {
                    TariffData$ConnectivityChangeReceiver.register(context);
                }
            } else if (!connected && !getFile(context).exists()) {
                TariffData$ConnectivityChangeReceiver.register(context);
            } else {
                TariffData$LoadPackagesTask.startIfNotRunning(context);
            }
        } else if (connected) {
            TariffData$UpdatePackagesTask.startIfNotRunning(context);
        }

        // Queried before taking the lock. A null result means the entries are not ready, so tasks
        // are created or re-dated but not executed.
        final List<BillEntry>[] entries = TariffData$QueryEntriesTask.query(context, id, minDate, maxDate);

        boolean isFirstUpdate = false;
        TariffData$LoadModelsTask listenedModelsTask = null;
        TariffData$LoadModelsTask$Task modelsDetailsTask = null;
        tasksQueueingLock.lock();
        try {
            for (TariffData tariffData : TariffData.getPackagesList()) {
                TariffData$LoadModelsTask loadModelsTask = null;
                ListIterator<TariffData$LoadModelsTask> tasksIterator = tariffData.tasks.listIterator();
                int firstEmptyListenerNodeIndex = -1;
                while (tasksIterator.hasNext()) {
                    final int taskIndex = tasksIterator.nextIndex();
                    final TariffData$LoadModelsTask task = tasksIterator.next();
                    // Remembers the first task that has no listeners. A task gaining a listener is
                    // moved to that position.
                    if (listener != null && firstEmptyListenerNodeIndex < 0 && !task.hasListeners()) {
                        firstEmptyListenerNodeIndex = taskIndex;
                    }
                    if (task.id == id) {
                        if (listener != null && firstEmptyListenerNodeIndex >= 0) {
                            if (firstEmptyListenerNodeIndex < taskIndex) {
                                // re-inserted below at the first node without listeners
                                tasksIterator.remove();
                            } else {
                                // The task is already at or before the first unlistened position,
                                // so it stays where it is.
                                firstEmptyListenerNodeIndex = -1;
                            }
                        }
                        loadModelsTask = task;
                        break;
                    }
                }

                if (loadModelsTask == null) {
                    // no task for this id exist yet - creating new
                    loadModelsTask = new TariffData$LoadModelsTask(Objects.requireNonNull(tariffData), id);
                    loadModelsTask.setDateRange(minDate, maxDate);
                    // When listener is set and an unlistened position was found, the new task is
                    // not appended here. It is inserted at that position further down.
                    if (listener == null || firstEmptyListenerNodeIndex < 0) {
                        tariffData.tasks.add(loadModelsTask);
                    }

                    if (null != tariffData) {
                        if (entries != null) {
                            loadModelsTask.execute(context, entries);
                        }
                    }

                }
                if (listener != null) {
                    TariffData$LoadModelsTask$Task listenerTask;
                    boolean isListenerAdded;
                    if (planName != null) {
                        ListIterator<TariffData$LoadModelsTask$Task> listenerTasksIterator = loadModelsTask.tasks.listIterator();
                        int modelsDataEmptyNodeIndex = -1;
                        // Looks for the details task of planName. A matched task that gains the
                        // listener is moved to the first details task that had no listeners.
                        while (true) {
                            if (!listenerTasksIterator.hasNext()) {
                                listenerTask = null;
                                isListenerAdded = true;
                                break;
                            }
                            final int listernerTaskIndex = listenerTasksIterator.nextIndex();
                            listenerTask = listenerTasksIterator.next();
                            if (modelsDataEmptyNodeIndex < 0 && listenerTask.listeners.isEmpty()) {
                                modelsDataEmptyNodeIndex = listernerTaskIndex;
                            }
                            if (!planName.equals(listenerTask.name)) {
                                continue;
                            }
                            // A false result means this listener was already registered, so the
                            // initial callbacks below are not repeated.
                            isListenerAdded = listenerTask.listeners.add(listener);
                            if (isListenerAdded) {
                                if (modelsDataEmptyNodeIndex >= 0 && modelsDataEmptyNodeIndex < listernerTaskIndex) {

                                    listenerTasksIterator.remove();
                                    loadModelsTask.tasks.add(modelsDataEmptyNodeIndex, listenerTask);
                                }

                                if (listenerTask.result != null && mTariffData != null) {

                                    if (listenerTask.result.billDetails != null) {
                                        if (listenerTask.name != null || !listenerTask.name.equals(getPreferences(context).getString(KEY_SELECTED_PLAN_NAME, null))) {
                                            tariffData.detailsHoldingTasksCache.remove(listenerTask);
                                        }
                                    } else if (listenerTask.loader == null) {
                                        // if models details didn't fit in memory - reload them now
                                        new TariffData$LoadModelsTask$Task$Loader(Objects.requireNonNull(listenerTask), context, entries);
                                    }
                                }
                            }
                            break;
                        }

                        if (listenerTask == null && mTariffData == null) {
                            // this plan is first time listened
                            TariffData$LoadModelsTask$Task newModelsDetailsTask = new TariffData$LoadModelsTask$Task(Objects.requireNonNull(loadModelsTask), planName);
                            isListenerAdded = newModelsDetailsTask.listeners.add(listener);
                            loadModelsTask.tasks.add(newModelsDetailsTask);
                        }
                        if (tariffData == mTariffData) {
                            // only the current tariff data reports back to the listener
                            modelsDetailsTask = listenerTask;
                            listenedModelsTask = null;
                            isFirstUpdate = isListenerAdded;
                        }
                    } else {
                        isListenerAdded = loadModelsTask.listeners.add(listener);
                        if (tariffData == mTariffData) {
                            // only the current tariff data reports back to the listener
                            modelsDetailsTask = null;
                            listenedModelsTask = loadModelsTask;
                            isFirstUpdate = isListenerAdded;
                        }
                    }
                    // Places the task at the first position that had no listeners. This covers
                    // both a newly created task and one removed from a later position.
                    if (firstEmptyListenerNodeIndex >= 0) {
                        tariffData.tasks.add(firstEmptyListenerNodeIndex, loadModelsTask);
                    }
                }

                // if time range changed - update and reload:
                if (loadModelsTask.minDate != minDate || loadModelsTask.maxDate != maxDate) {
                    // With no entries yet, all work of the task is cancelled. Otherwise its models
                    // are recomputed for the new range.
                    loadModelsTask.setDateRange(minDate, maxDate);
                    if (null != tariffData) {
                        if (entries == null) {
                            // cancel all tasks: queries and computing utilities.
                            loadModelsTask.clear();
                        } else {
                            // cancel old and plan new models computing utility.
                            loadModelsTask.reload(context, entries);
                        }
                    }
                }
            }
        } finally {
            tasksQueueingLock.unlock();
        }
        // Callbacks run after the lock is released. An unknown-host error is reported when nothing
        // is loaded and no packages load is running. Initial state is sent only to a listener
        // newly added on this call.
        if (listener != null) {
            if (mTariffData == null && !TariffData$LoadPackagesTask.isRunning()) {
                listener.onError(new UnknownHostException());
            } else if (isFirstUpdate) {

                if (planName == null) {
                    listener.onInitialized(mTariffData.packages.size());
                    if (entries != null) {
                        listener.onEntriesQueried(entries.length > 0);
                        for (TariffData$LoadModelsTask$Task listenedTask : listenedModelsTask.tasks) {
                            if (listenedTask.result != null) {
                                listener.onModelLoaded(listenedTask.result);
                            }
                        }
                    }
                } else {
                    if (modelsDetailsTask == null) {
                        listener.onInitialized(0);
                    } else {
                        listener.onInitialized(1);
                        if (entries != null) {
                            listener.onEntriesQueried(entries.length > 0);
                            if (modelsDetailsTask.result != null) {
                                listener.onModelLoaded(modelsDetailsTask.result);
                            }
                        }
                    }
                }
            }
        }
    }

    public static void removeModelsListener(int id, TariffData$OnModelsLoadListener listener) {
        removeModelsListener(id, null, listener);
    }

    /**
     * Detaches the listener from the task for id. The task is then moved to just before the first
     * task without listeners, so tasks that still have listeners stay ahead.
     */
    public static void removeModelsListener(int id, String planName, TariffData$OnModelsLoadListener listener) {
        if (mTariffData == null && TariffData$LoadPackagesTask.tempTariffData == null) {
            return;
        }
        tasksQueueingLock.lock();
        try {
            for (TariffData tariffData : TariffData.getPackagesList()) {
                ListIterator<TariffData$LoadModelsTask> modelsLoadTaskIterator = tariffData.tasks.listIterator();
                TariffData$LoadModelsTask modelsLoadTask = null;

                while (modelsLoadTaskIterator.hasNext()) {
                    final TariffData$LoadModelsTask task = modelsLoadTaskIterator.next();
                    if (task.id != id) {
                        continue;
                    } else if (!task.removeListener(planName, listener)) {
                        return;
                    } else if (!modelsLoadTaskIterator.hasNext()) {
                        return;
                    }
                    modelsLoadTaskIterator.remove();
                    modelsLoadTask = task;
                    break;
                }
                if (modelsLoadTask == null) {
                    continue;
                }

                // Re-insert the task just before the first task that has no listeners
                do {
                    if (!modelsLoadTaskIterator.next().hasListeners()) {
                        modelsLoadTaskIterator.previous();
                        break;
                    }
                } while (modelsLoadTaskIterator.hasNext());
                modelsLoadTaskIterator.add(modelsLoadTask);
            }
        } finally {
            tasksQueueingLock.unlock();
        }

    }

    public static void removeModelsListener(TariffData$OnModelsLoadListener listener) {
        removeModelsListener(null, listener);
    }

    /**
     * Walks only the leading tasks that have listeners and stops at the first task without any.
     * Tasks that lose their last listener here are re-added at that boundary, in the order they
     * were found.
     */
    public static void removeModelsListener(String planName, TariffData$OnModelsLoadListener listener) {

        if (mTariffData == null && TariffData$LoadPackagesTask.tempTariffData == null) {
            return;
        }
        ListIterator<TariffData$LoadModelsTask> modelsLoadTasksIterator;
        List<TariffData$LoadModelsTask> tasksToMoveToEnd;
        TariffData$LoadModelsTask task;
        tasksQueueingLock.lock();
        try {
            for (TariffData tariffData : TariffData.getPackagesList()) {
                modelsLoadTasksIterator = tariffData.tasks.listIterator();
                tasksToMoveToEnd = new ArrayList<>();
                while (modelsLoadTasksIterator.hasNext()) {
                    task = modelsLoadTasksIterator.next();
                    if (!task.hasListeners()) {
                        modelsLoadTasksIterator.previous();
                        break;
                    } else if (task.removeListener(planName, listener)) {
                        modelsLoadTasksIterator.remove();
                        tasksToMoveToEnd.add(task);
                    }
                }
                // moved tasks go right after the tasks that still have listeners
                for (TariffData$LoadModelsTask tsk : tasksToMoveToEnd) {
                    modelsLoadTasksIterator.add(tsk);
                }
            }
        } finally {
            tasksQueueingLock.unlock();
        }
    }

    /**
     * Counts the details tasks that are listened to or that belong to the selected plan, plus the
     * cached ones. A task whose details are known to be empty is not counted. While the count
     * exceeds the limit, the oldest cached entries lose their bill details.
     */
    final void trimDetailsHoldingCache() {
        int cacheCapacityLeft = 0;
        for (final TariffData$LoadModelsTask task : tasks) {

            for (final TariffData$LoadModelsTask$Task listenerTask : task.tasks) {
                // Within one model task, the details tasks with listeners come first, so the first
                // unlistened one ends the scan.
                if (!listenerTask.listeners.isEmpty() || (selectedPlanName != null && selectedPlanName.equals(listenerTask.name))) {
                    if (listenerTask.result == null || (listenerTask.result.billDetails == null) || listenerTask.result.billDetails.size() > 0) {
                        cacheCapacityLeft++;
                    }
                } else {
                    // the rest of this task's details tasks are not listened
                    break;
                }
            }
        }

        // drop cached tasks whose details are empty
        Iterator<TariffData$LoadModelsTask$Task> cacheIterator = detailsHoldingTasksCache.iterator();
        while (cacheIterator.hasNext()) {
            final TariffData$LoadModelsTask$Task task = cacheIterator.next();
            if (task.result != null) {
                if (task.result.billDetails != null && task.result.billDetails.size() == 0) {
                    cacheIterator.remove();
                    continue;
                }
            }
            cacheCapacityLeft++;
        }
        if (cacheCapacityLeft > BILL_DETAILS_CACHE_TASKS_LIMIT) {
            // trim details model cache until it becomes less than limit
            cacheIterator = detailsHoldingTasksCache.iterator();
            while (cacheCapacityLeft > BILL_DETAILS_CACHE_TASKS_LIMIT && cacheIterator.hasNext()) {
                final TariffData$LoadModelsTask$Task task = cacheIterator.next();
                if (task.result != null) {
                    task.result.billDetails = null;
                }
                cacheCapacityLeft--;
                cacheIterator.remove();
            }
        }
    }

    /**
     * Drops held bill details from every cache and empties the caches. The tasks themselves are
     * kept.
     */
    static void clearDetailsHoldingCaches() {

        for (final TariffData tariffData : TariffData.getPackagesList()) {

            for (final TariffData$LoadModelsTask$Task listenerTask : tariffData.detailsHoldingTasksCache) {
                if (listenerTask.result != null && listenerTask.result.billDetails != null && listenerTask.result.billDetails.size() > 0) {
                    listenerTask.result.billDetails = null;
                }
            }
            tariffData.detailsHoldingTasksCache.clear();
        }
    }

    /**
     * While any task still has a listener, only the details caches are cleared. Otherwise
     * executors, tasks, receivers and all static state are torn down, but isPreloaded is left as
     * it is.
     */
    public static void shutdownOrClearCaches(Context context) {
        if (mTariffData == null && TariffData$LoadPackagesTask.tempTariffData == null) {
            return;
        }
        // while any task is still listened only the details caches are cleared
        for (final TariffData tariffData : TariffData.getPackagesList()) {
            for (final TariffData$LoadModelsTask task : tariffData.tasks) {
                if (task.hasListeners()) {
                    TariffData.clearDetailsHoldingCaches();
                    return;
                }
            }
        }
        if (loadModelsExecutor != null) {
            loadModelsExecutor.shutdownNow();
            loadModelsExecutor = null;
        }
        if (modelsReadWriteExecutor != null) {
            modelsReadWriteExecutor.shutdownNow();
            modelsReadWriteExecutor = null;
        }
        for (final TariffData tariffData : TariffData.getPackagesList()) {
            for (final TariffData$LoadModelsTask task : tariffData.tasks) {
                task.cancel();
            }
        }
        TariffData$QueryEntriesTask.shutdown();
        if (loadPackagesExecutor != null) {
            loadPackagesExecutor.shutdownNow();
            loadPackagesExecutor = null;
        }
        TariffData$LoadSTDsTask.cancel();
        TariffData$LoadPackagesTask.cancel();
        TariffData$UpdatePackagesTask.cancel();
        TariffData$DefaultPreferencesChangeListener.unregister(context);
        TariffData$NoDataSharePrefsChangeListener.unregister(context);
        TariffData$PreferencesChangeListener.unregister(context);
        TariffData$ConnectivityChangeReceiver.unregister(context);
        TariffData$ComponentCallbacksListener.unregister(context);
        TariffData$LoadPackagesTask.tempTariffData = null;
        TariffData$LoadPackagesTask.instance = null;
        TariffData$UpdatePackagesTask.instance = null;
        TariffData.mTariffData = null;
        TariffData.mTariffDataUpdate = null;
    }

    public static void shutdownAndClearCachesSafely(Context context) {
        if (BillsFeatureSpectator.isBillsOnInCountry(TelephonyUtils.getSimOrNetworkCountry(context))) {
            shutdownAndClearCaches(context);
        }
    }

    /**
     * Tears everything down even if tasks still have listeners, and resets isPreloaded so the next
     * preload runs again.
     */
    public static void shutdownAndClearCaches(Context context) {
        if (mTariffData == null && TariffData$LoadPackagesTask.tempTariffData == null) {
            return;
        }
        clearDetailsHoldingCaches();
        if (loadModelsExecutor != null) {
            loadModelsExecutor.shutdownNow();
            loadModelsExecutor = null;
        }
        if (modelsReadWriteExecutor != null) {
            modelsReadWriteExecutor.shutdownNow();
            modelsReadWriteExecutor = null;
        }
        for (final TariffData tariffData : TariffData.getPackagesList()) {
            for (final TariffData$LoadModelsTask task : tariffData.tasks) {
                task.cancel();
            }
        }
        TariffData$QueryEntriesTask.shutdown();
        if (loadPackagesExecutor != null) {
            loadPackagesExecutor.shutdownNow();
            loadPackagesExecutor = null;
        }
        TariffData$LoadSTDsTask.cancel();
        TariffData$LoadPackagesTask.cancel();
        TariffData$UpdatePackagesTask.cancel();

        TariffData$DefaultPreferencesChangeListener.unregister(context);
        TariffData$NoDataSharePrefsChangeListener.unregister(context);
        TariffData$PreferencesChangeListener.unregister(context);
        TariffData$ConnectivityChangeReceiver.unregister(context);
        TariffData$ComponentCallbacksListener.unregister(context);
        TariffData$LoadPackagesTask.tempTariffData = null;
        TariffData$LoadPackagesTask.instance = null;
        TariffData$UpdatePackagesTask.instance = null;
        mTariffData = null;
        mTariffDataUpdate = null;
        isPreloaded = false;
    }

    /**
     * True only when an active network exists and is connected.
     */
    static boolean hasConnectivity(Context context) {
        ConnectivityManager systemService = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = systemService.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Marks the saved bills of every billing period index and of the subscribed current bill as
     * obsolete.
     */
    public static void savedBillsObsoleted(Context context) {
        SharedPreferences prefs = getPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        for (int i = 0; i < TariffData.BILLING_PERIOD_CHOICES.length; i++) {
            editor.putBoolean(KEY_BILLING_MONTHS + i, false);
        }
        editor.putBoolean(KEY_BILLING_MONTHS + TariffData.SUBSCRIBED_CURRENT_BILL_ID, false);
        editor.commit();
    }
}
