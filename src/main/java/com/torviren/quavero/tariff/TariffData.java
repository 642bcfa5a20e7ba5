/*
 * Loads the package and offer catalogue from the server or from an encrypted local file, and
 * computes a comparison bill model for each package from the call, SMS and mobile-data rows of the
 * usage database. The static loadModels overloads start the STD or package load, ask
 * QueryEntriesTask for the entries of a range, and keep one LoadModelsTask per id; each of its
 * Task items runs a Loader for one package. mTariffData is the live catalogue, and
 * mTariffDataUpdate is a newer one whose models are recomputed before it replaces the live one.
 * tasksQueueingLock guards every task list and worker slot, and two custom queues hand out workers
 * in list order, so listened packages are computed first.
 */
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
import com.torviren.quavero.tariff.consumers.Consumers;
import com.torviren.quavero.tariff.filters.Filter;
import com.torviren.quavero.tariff.limiters.Limiter;
import com.torviren.quavero.tariff.plans.AbstractOffer;
import com.torviren.quavero.tariff.plans.AbstractPackage;
import com.torviren.quavero.tariff.plans.SubscriptionFacet;
import com.torviren.quavero.tariff.plans.TariffPackage;
import com.torviren.quavero.tariff.subscription.SubscriptionUtils;
import com.torviren.quavero.tariff.ui.PlansComparisonAdapter;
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
import com.torviren.quavero.util.BackgroundTask;
import com.google.gson.JsonSyntaxException;
import android.database.sqlite.SQLiteDatabase;
import com.torviren.quavero.database.StdCodeTable;
import com.torviren.quavero.database.StdCode;
import com.torviren.quavero.database.UsageDatabase;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.location.Address;
import android.text.format.DateUtils;
import com.torviren.quavero.database.AddressProvider;
import com.torviren.quavero.tariff.billentries.BillEntryCall;
import com.torviren.quavero.tariff.billentries.BillEntryData;
import com.torviren.quavero.tariff.billentries.BillEntrySms;
import com.torviren.quavero.util.MiscUtils;
import com.torviren.quavero.util.SqlSelectBuilder;
import com.torviren.quavero.util.Constants;
import java.util.Date;
import java.util.AbstractQueue;
import java.util.Collection;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.locks.Condition;
import java.util.ConcurrentModificationException;
import java.util.NoSuchElementException;
import android.util.SparseArray;
import com.torviren.quavero.R;
import com.torviren.quavero.tariff.billtypes.BillType;
import com.torviren.quavero.tariff.billtypes.BillTypeCall;
import com.torviren.quavero.tariff.billtypes.BillTypeData;
import com.torviren.quavero.tariff.billtypes.BillTypeSms;
import java.security.GeneralSecurityException;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import com.torviren.quavero.Splash;
import com.torviren.quavero.SummaryActivity;
import com.torviren.quavero.WelcomeActivity;
import android.content.ComponentCallbacks;
import android.content.res.Configuration;
import com.torviren.quavero.QuaveroApplication;
import android.content.ComponentCallbacks2;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.preference.PreferenceManager;
import com.torviren.quavero.SettingsActivity;

public class TariffData {
    public static final String TAG = "TariffData";

    /**
     * Passed with initial capacity 2 when the details holding cache set is created; 0.75 is also
     * the default load factor of the java.util hash collections.
     */
    private static final float DEFAULT_HASH_MAP_LOAD_FACTOR = 0.75f;
    /**
     * Name of the private SharedPreferences file that holds the catalogue timestamp, the selected
     * plan, the country code, and the saved-models flags and ranges for each id.
     */
    private static final String PREFS_NAME = "packages";
    /**
     * Catalogue file in the app files directory. It holds the server payload still encrypted, and
     * readers pass its contents through AesCrypto.decrypt before parsing.
     */
    private static final String FILE_NAME = "packages.json";

    /**
     * mTariffData is the catalogue whose models are reported to listeners. mTariffDataUpdate, when
     * set, is a newer catalogue whose models are being recomputed; a Loader moves it into
     * mTariffData once all of its loaders finish. Both are null until LoadPackagesTask succeeds.
     */
    static TariffData mTariffData, mTariffDataUpdate;
    /**
     * Holds the lastUpdate value of the merged catalogue, which loadFromServer sends back so the
     * server returns only changes. LoadPackagesTask and UpdatePackagesTask write the same key text
     * as a literal.
     */
    private static final String KEY_LAST_UPDATED = "last updated";


    public static final String KEY_SELECTED_PLAN_NAME = "selectedPlanName";
    /**
     * Prefix for a boolean per task id (0 to 2, and 100) telling whether that id's models were
     * saved to disk. savedBillsObsoleted resets these to false, and
     * LoadModelsTask.shouldLoadFromDisk reads them with the same literal prefix.
     */
    private static final String KEY_BILLING_MONTHS = "billing_months_";
    private static final String KEY_COUNTRY_ISO = "country_iso";
    /**
     * Prefix for a string per id holding the saved range as min,max in milliseconds. Saved models
     * are read only when this string matches the task's current range.
     */
    public static final String KEY_START_END_PEROID = "start_end_peroid_";
    /**
     * End in milliseconds of the current-bill range last used by loadCurrentBillModel. Keeping it
     * means the range, and with it the cached query and models, changes at most once an hour.
     */
    public static final String KEY_CURRENT_BILL_LAST_TIME = "current_bill_time";
    /**
     * Holds a JSON string array that getSuggestOffersName reads back.
     */
    public static final String KEY_SUGGESTED_OFFERS_NAME = "suggested_offers_name";

    /**
     * Prefix of one models file per task id; for example file_modles_100 belongs to the subscribed
     * current bill.
     */
    private static final String FILE_MODELS = "file_modles_";

    /**
     * Idle pool threads of the loader executors exit after one second, because every pool here
     * allows its core threads to time out.
     */
    private static final long LOADER_THREADS_KEEP_ALIVE_TIME = 1L;
    static final TimeUnit LOADER_THREADS_KEEP_ALIVE_TIME_UNIT = TimeUnit.SECONDS;

    /**
     * Guards every LoadModelsTask list, each Task's worker, loader and result fields,
     * QueryEntriesTask.tasks, and the listener sets while they are reordered. Both custom work
     * queues build their Conditions from it, so a worker thread waiting in take() releases it and
     * is woken by offer(). The lock is reentrant, which lets methods such as
     * LoadModelsTask.addListeners lock again while their caller already holds it.
     */
    static final Lock tasksQueueingLock = new ReentrantLock();
    /**
     * Only the write lock is used, in writeToFile, so writers of a file wait for each other.
     */
    private static final ReentrantReadWriteLock readWriteLock = new ReentrantReadWriteLock();

    @Expose
    List<AbstractOffer> offers = new ArrayList<>();
    @Expose
    List<TariffPackage> packages = new ArrayList<>();
    /**
     * Names of offers and packages to remove. They are filled only in server update payloads, and
     * update applies them.
     */
    @Expose
    private List<String> deleted_offers = new ArrayList<>();
    @Expose
    private List<String> deleted_packages = new ArrayList<>();
    /**
     * Server version marker, copied from each merged update and stored under KEY_LAST_UPDATED.
     */
    @Expose
    String lastUpdate;
    /**
     * One LoadModelsTask per id. Order matters: both work queues hand out workers by walking this
     * list, so loadModels and the removeModelsListener methods keep tasks with listeners ahead of
     * tasks without them.
     */
    final List<LoadModelsTask> tasks = new LinkedList<>();
    /**
     * Copy of the selected plan preference, kept current by PreferencesChangeListener.
     * LoadModelsTask and the caches read it without a Context, and they treat the selected plan's
     * Task as in use even when it has no listeners.
     */
    static String selectedPlanName;
    public static final int LAST_BILL_PERIOD_INDEX = 0;

    /**
     * Ids 100 and 101 lie outside the period indexes 0 to 2 of BILLING_PERIOD_CHOICES.
     * Current-bill tasks can therefore share the task lists and the QueryEntriesTask cache with
     * period tasks without colliding.
     */
    public static final int SUBSCRIBED_CURRENT_BILL_ID = 100;
    public static final int SUGGESTED_CURRENT_BILL_ID = 101;

    /**
     * Single-thread pools created on first use. loadPackagesExecutor runs both LoadPackagesTask
     * and UpdatePackagesTask, one at a time in submission order.
     */
    static ExecutorService loadPackagesExecutor, loadSTDsExecutor;
    /**
     * Pool for Task.Loader, sized to the processor count and fed by LoadModelsWorkQueue. The
     * shutdown methods set it to null, so the next Loader creates a new pool.
     */
    static ThreadPoolExecutor loadModelsExecutor;
    static ExecutorService modelsReadWriteExecutor;
    /**
     * With capacity 2 the limit is 1: trimDetailsHoldingCache keeps bill details for at most one
     * Task, counted across listened, selected and cached Tasks.
     */
    private static final int DETAILS_HOLDING_TASKS_CACHE_INITIAL_CAPACITY = 2;
    private static final int BILL_DETAILS_CACHE_TASKS_LIMIT = DETAILS_HOLDING_TASKS_CACHE_INITIAL_CAPACITY - 1;
    /**
     * Tasks whose bill details stay in memory although nobody listens to them. A LinkedHashSet
     * keeps insertion order, so trimming drops the oldest entry first.
     */
    final Set<LoadModelsTask.Task> detailsHoldingTasksCache = new LinkedHashSet<>(DETAILS_HOLDING_TASKS_CACHE_INITIAL_CAPACITY, DEFAULT_HASH_MAP_LOAD_FACTOR);

    /**
     * Set by preloadModelsForDefaultRanges after the three default periods are started; only
     * shutdownAndClearCaches clears it.
     */
    static boolean isPreloaded;

    /**
     * Offers keyed by real name. initoffersMaps fills it once, and it is passed to applyOffers for
     * every task that is not the subscribed bill. It is a concurrent map because several Loader
     * threads may fill and read it at the same time.
     */
    final Map<String, AbstractOffer> offersObjectMap = new ConcurrentHashMap<>();

    /**
     * Fills the map only while it is empty, so later calls do nothing. Each offer first gets
     * initNullFields. When two offers share a real name, the later one in the list wins.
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
     * Builds a new map holding only the offers that SubscriptionUtils lists as subscribed. Only
     * the subscribed current-bill task uses it, so that bill applies just those offers. Subscribed
     * names missing from offersObjectMap are skipped.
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
     * Merges an incremental server payload into this catalogue. Packages and offers are indexed by
     * name, and updated entries replace old ones. New offers are added to the offer name lists of
     * their parent packages. Deletions run after additions, so a name that is both added and
     * deleted in one payload ends up deleted. Example: with packages A and B, an update holding
     * offer X with parents A and C adds X to A's names; C is only logged because it is not in the
     * map.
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
                List<String> packageName = of.getParentPackagesNames();
                for (String name : packageName) {
                    if (map.containsKey(name)) {
                        Log.d("JsonUpdate", "package name " + name);
                        List<String> offerList = map.get(name).getAvailableOffersNames();
                        // Sorting in place lets binarySearch find an existing name. A new name is
                        // appended at the end, and the next offer for this package sorts the list
                        // again before it searches.
                        Collections.sort(offerList);
                        // A negative position means the name is absent, so after this step each
                        // offer name appears at most once per package.
                        int pos = Collections.binarySearch(offerList, of.getRealName());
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
                // Removing an unknown package name does nothing. Offers that listed the deleted
                // package as a parent keep that name in their own parent list.
                map.remove(pk);
                Log.d("JsonUpdate", "removing package " + pk);
            }
        }
        if (tariffUpdate.deleted_offers.size() > 0) {
            for (String of : tariffUpdate.deleted_offers) {
                if (omap.containsKey(of)) {
                    // The offer is looked up in the merged map. If the same payload also updated
                    // it, the updated parent list decides which packages lose the name.
                    AbstractOffer offer = omap.get(of);
                    Log.d("JsonUpdate", "Deleting Offer " + offer.getRealName());
                    for (String name : offer.getParentPackagesNames()) {
                        if (map.containsKey(name)) {
                            Log.d("JsonUpdate", "Before " + map.get(name).getAvailableOffersNames());
                            // removeAll with a singleton drops every occurrence of the name, not
                            // just the first one.
                            map.get(name).getAvailableOffersNames().removeAll(Collections.singleton(offer.getRealName()));
                            Log.d("JsonUpdate", "removed from " + name);
                            Log.d("JsonUpdate", "After " + map.get(name).getAvailableOffersNames());
                        }
                    }

                }
                // The offer itself is dropped even when none of its parent packages exists any
                // more.
                omap.remove(of);
            }
        }
        // Both lists are rebuilt from HashMap values, so their order is not kept across an update.
        // Task indexes are package positions in this new order.
        packages = new ArrayList<>(map.values());
        offers = new ArrayList<>(omap.values());
        // The update's timestamp becomes this catalogue's timestamp, and the caller then stores it
        // under KEY_LAST_UPDATED.
        lastUpdate = tariffUpdate.lastUpdate;
    }

    /**
     * Parses the whole payload only to learn whether it changes anything. A payload that carries
     * just a timestamp returns false, so callers neither merge, nor rewrite the file, nor store
     * the new timestamp.
     */
    public static boolean isDataInside(String update, Context context) {
        TariffData data = prepareGson(context).fromJson(update, TariffData.class);
        return (data.packages.size() > 0 || data.offers.size() > 0 || data.deleted_packages.size() > 0 || data.deleted_offers.size() > 0);
    }

    /**
     * Months per period id: id 0 covers one month, id 1 three and id 2 six, counted back from the
     * billing cycle calendar in loadModels.
     */
    public static final int[] BILLING_PERIOD_CHOICES = {1, 3, 6};

    /**
     * Formats a saved range as min,max. LoadModelsTask.shouldLoadFromDisk builds its comparison
     * string with the same pattern.
     */
    private static final String BILLING_START_END_FORMAT = "%s,%s";

    /**
     * Filled once by getSubscribeFacetList and returned as is, so callers share this list.
     */
    private final List<SubscriptionFacet> mSubscribeFacetList = new ArrayList<>();

    /**
     * Network types per id, found by the entry queries. LoadPackagesTask and UpdatePackagesTask
     * pass this holder to the new catalogue, so values already found are kept.
     */
    MobileDataTypeHolder mMobileDataTypeHolder = new MobileDataTypeHolder();

    /**
     * Reads the preference directly. selectedPlanName, by contrast, is tracked only while
     * PreferencesChangeListener is registered. Returns null when no plan is selected.
     */
    static public String getSelectedPlanName(Context context) {
        SharedPreferences prefs = getPreferences(context);
        return prefs.getString(KEY_SELECTED_PLAN_NAME, null);
    }

    static Gson prepareGson(Context context) {
        return new GsonBuilder()
                .registerTypeAdapter(AbstractOffer.class, new TariffOfferAdapter())
                .registerTypeAdapter(Filter.class, new KindTypeAdapter("com.torviren.quavero.tariff.filters."))
                .registerTypeAdapter(Limiter.class, new KindTypeAdapter("com.torviren.quavero.tariff.limiters."))
                .registerTypeAdapter(Adjuster.class, new KindTypeAdapter("com.torviren.quavero.tariff.adjusters."))
                .registerTypeAdapter(Consumers.Consumer.class, new KindTypeAdapter("com.torviren.quavero.tariff.consumers."))
                .registerTypeAdapter(Validity.class, new KindTypeAdapter("com.torviren.quavero.tariff.validity."))
                .registerTypeAdapter(BillCalculator.class, new LocationFilterTypeAdapter(TelephonyUtils.getSimOrNetworkCountry(context)))
                .excludeFieldsWithoutExposeAnnotation().create();
    }

    /**
     * Creates the shared single-thread pool once. Its unbounded LinkedBlockingQueue runs tasks one
     * at a time in submission order. The core thread may time out after the keep-alive, so an idle
     * pool holds no thread. The shutdown methods set the field to null, so a later call builds a
     * new pool.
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

    /**
     * The same single-thread pool, created on first use, kept for LoadSTDsTask.
     */
    static void initloadSTDsExecutor() {
        if (null == loadSTDsExecutor) {
            ThreadPoolExecutor loadSTDsThreadPool = new ThreadPoolExecutor(1, 1,
                    LOADER_THREADS_KEEP_ALIVE_TIME, LOADER_THREADS_KEEP_ALIVE_TIME_UNIT,
                    new LinkedBlockingQueue<Runnable>());
            loadSTDsThreadPool.allowCoreThreadTimeOut(true);
            loadSTDsExecutor = loadSTDsThreadPool;
        }
    }

    /**
     * Fetches the STD list for the SIM or network country and returns the decrypted payload. A
     * false or null success flag and an empty payload both return null; network failures throw
     * IOException to the caller.
     */
    @SuppressLint("CommitPrefEdits")
    static String loadSTDsFromServer(Context context) throws IOException,
            InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        String countryCode = TelephonyUtils.getSimOrNetworkCountry(context);
        StdListResponse s = CredentialProvider.getCredential(context).getStdList(countryCode).execute();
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
     * Downloads either the full catalogue or the changes since the stored timestamp, and returns
     * the payload decrypted. It returns null when the server reports no success or sends no data.
     * A full download, requested with timestamp 0, is written to the catalogue file, still
     * encrypted, before it is returned. An incremental download is only returned; the caller
     * merges it and rewrites the file.
     */
    @SuppressLint("CommitPrefEdits")
    static String loadFromServer(Context context) throws IOException,
            InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        SharedPreferences prefs = getPreferences(context);
        File file = getFile(context);
        String countryCode = TelephonyUtils.getSimOrNetworkCountry(context);
        // On the first run the stored code is null, so equalsIgnoreCase returns false and this
        // block runs too, storing the country for next time.
        if (!countryCode.equalsIgnoreCase(prefs.getString(KEY_COUNTRY_ISO, null))) {
            // The country changed: drop the cached packages and the selected plan
            file.delete();
            SharedPreferences.Editor ed = prefs.edit();
            ed.putString(KEY_SELECTED_PLAN_NAME, null);
            ed.putString(KEY_COUNTRY_ISO, countryCode);
            // commit writes synchronously, so the cleared plan and the new country are on disk
            // before the download starts on this background thread.
            ed.commit();
        }
        String last_update;
        // Without the file, timestamp 0 asks for the full catalogue even when an old timestamp is
        // still stored.
        if (!file.exists()) {
            last_update = String.valueOf(0);
        } else {
            last_update = prefs.getString(KEY_LAST_UPDATED, String.valueOf(0));
        }

        // execute() runs the request on the calling thread; both callers here are doInBackground
        // methods.
        PackagesResponse s = CredentialProvider.getCredential(context).getPackages(last_update, countryCode).execute();
        boolean success = s.getSuccess() != null && s.getSuccess();

        if (!success) {
            return null;
        }
        String data = s.getData();
        if (TextUtils.isEmpty(data)) {
            return null;
        }
        // Only a full download is persisted here. With the file present and a non-zero timestamp
        // the payload is a change set, and writing it as is would replace the full catalogue.
        if (file.exists() && !last_update.equals(String.valueOf(0))) {
            return AesCrypto.decrypt(data);
        } else {
            writeToFile(data, file);
            return AesCrypto.decrypt(data);
        }
    }

    /**
     * Catalogue path. Whether the file exists decides between a full and an incremental download,
     * and whether an offline start can go ahead.
     */
    static File getFile(Context context) {
        return new File(context.getFilesDir(), FILE_NAME);
    }

    /**
     * For example, billingPeriodId 2 maps to file_modles_2 in the files directory.
     */
    static File getModelsFile(Context context, int billingPeriodId) {
        return new File(context.getFilesDir(), FILE_MODELS + billingPeriodId);
    }

    /**
     * Reads the whole file into a buffer sized from file.length(). The loop repeats short reads
     * until the buffer is full or read returns -1 at end of file. The bytes are decoded with the
     * platform default charset.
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
     * Replaces the file content through AtomicFile. startWrite opens a new stream while the old
     * content is kept as a backup, and finishWrite commits it. On any IOException,
     * RuntimeException or Error, failWrite restores the old content before the error is rethrown.
     * The write lock makes writers wait for each other. The string is encoded with the platform
     * default charset, which matches how readers rebuild it with new String(bytes).
     */
    static void writeToFile(String data, File file) throws IOException {
        readWriteLock.writeLock().lock();
        final byte[] dataArray = data.getBytes();
        final AtomicFile fileAtomic = new AtomicFile(file);
        FileOutputStream stream = null;
        try {
            stream = fileAtomic.startWrite();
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

    /**
     * Concatenated text with the name and description of every package, each followed by that
     * package's own getBills output.
     */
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
     * Returns the instances that task bookkeeping must cover: none before any load attempt, the
     * placeholder tempTariffData while the first catalogue loads, the live catalogue alone, or the
     * live catalogue followed by the update catalogue. Callers loop over the result, so during an
     * update one request registers a task on both catalogues.
     */
    static TariffData[] getPackagesList() {
        if (mTariffData == null) {
            if (LoadPackagesTask.tempTariffData == null) {
                return new TariffData[0];
            }
            return new TariffData[]{LoadPackagesTask.tempTariffData};
        } else if (TariffData.mTariffDataUpdate == null) {
            return new TariffData[]{mTariffData};
        }
        return new TariffData[]{mTariffData, TariffData.mTariffDataUpdate};
    }

    /**
     * Returns null when nothing is stored, since Gson parses a null string to null.
     */
    static public String[] getSuggestOffersName(Context context) {
        Gson gson = new Gson();
        String suggestOffersNameJson = TariffData.getPreferences(context).getString(KEY_SUGGESTED_OFFERS_NAME, null);
        return gson.fromJson(suggestOffersNameJson, new TypeToken<String[]>() {
        }.getType());
    }

    /**
     * Builds one facet per offer on the first call and caches them on this instance. The type
     * label is the offer's class simple name with its leading TariffOffer removed, so a class
     * named TariffOfferX yields X. Only the first entry of each offer's calculation mechanism is
     * kept.
     */
    final List<SubscriptionFacet> getSubscribeFacetList() {
        List<SubscriptionFacet> facetList = mSubscribeFacetList;
        if (facetList.isEmpty()) {
            for (final AbstractOffer offer : offers) {
                List<PlansComparisonAdapter.Model.TariffDetailItem[]> calculateMechanism = offer.getCalculationMechanism();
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

    /**
     * Activity lifecycle callbacks exist from API 14; on older releases this does nothing.
     */
    public static void registerActivityLifecycleCallbacksListener(Context context) {
        if (Build.VERSION.SDK_INT >= 14) {
            ActivityLifecycleCallbacksListener.register(context);
        }
    }

    private static void unregisterActivityLifecycleCallbacksListener(Context context) {
        if (Build.VERSION.SDK_INT >= 14) {
            ActivityLifecycleCallbacksListener.unregister(context);
        }
    }

    /**
     * Answers at once when the catalogue is loaded. Otherwise the listener is attached to the
     * running LoadPackagesTask, which calls it after loading. When no load is running, or bills
     * are off for the country, the listener is not called.
     */
    public static void loadSubscribeFacets(final Context context, final OnFacetsLoadListener listener) {
        if (BillsFeatureSpectator.isBillsOnInCountry(TelephonyUtils.getSimOrNetworkCountry(context))) {
            if (null != TariffData.mTariffData) {

                listener.onFacetsLoaded(TariffData.mTariffData.getSubscribeFacetList());

            } else {
                if (null != LoadPackagesTask.instance) {
                    LoadPackagesTask.instance.setFacetsLoadListener(listener);
                }
            }
        }
    }

    /**
     * Starts model loading without listeners for period ids 0, 1 and 2, so comparisons are ready
     * before a screen asks for them. It runs once until shutdownAndClearCaches resets isPreloaded,
     * and it unregisters the lifecycle listener that calls it.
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

    /**
     * Skips all work when bills are off for the SIM or network country; the plain overload does
     * not check.
     */
    public static void loadModelsSafely(final Context context, final int billingPeriodId, final OnModelsLoadListener listener) {
        if (BillsFeatureSpectator.isBillsOnInCountry(TelephonyUtils.getSimOrNetworkCountry(context))) {
            loadModels(context, billingPeriodId, listener);
        }

    }

    public static void loadModels(final Context context, final int billingPeriodId, final OnModelsLoadListener listener) {
        loadModels(context, billingPeriodId, null, listener);
    }

    /**
     * Derives the range from the billing cycle calendar: maxDate is that instant, and minDate is
     * the same instant moved back by the period's months. For id 1, if the calendar reads 10
     * April, minDate is 10 January. billingPeriodId must be 0 to 2, or the array lookup throws.
     */
    public static void loadModels(final Context context, final int billingPeriodId, final String planName, final OnModelsLoadListener listener) {
        Calendar calendar = DataRange.getBillingCycleCalendar(context);
        long maxDate = calendar.getTimeInMillis();
        calendar.add(Calendar.MONTH, -BILLING_PERIOD_CHOICES[billingPeriodId]);
        loadModels(context, billingPeriodId, calendar.getTimeInMillis(), maxDate, planName, listener);
    }

    public static void loadSubscribedBillModelSafely(final Context context, final OnModelsLoadListener listener, final boolean isCurrentBillCycle) {
        if (BillsFeatureSpectator.isBillsOnInCountry(TelephonyUtils.getSimOrNetworkCountry(context))) {

            TariffData.loadSubscribedBillModel(context, listener, isCurrentBillCycle);
        }
    }

    /**
     * The subscribed current bill uses task id 100, and its Loader applies only the offers from
     * getSubscribedOffersMap.
     */
    public static void loadSubscribedBillModel(final Context context, final OnModelsLoadListener listener, final boolean isCurrentBillCycle) {
        TariffData.loadCurrentBillModel(context, SUBSCRIBED_CURRENT_BILL_ID, listener, isCurrentBillCycle);
    }

    public static void loadSuggestedBillModelSafely(final Context context, final OnModelsLoadListener listener, final boolean isCurrentBillCycle) {
        if (BillsFeatureSpectator.isBillsOnInCountry(TelephonyUtils.getSimOrNetworkCountry(context))) {
            TariffData.loadSuggestedBillModel(context, listener, isCurrentBillCycle);
        }
    }

    /**
     * Uses task id 101. Its models are computed with all offers and are never saved to disk,
     * because Loader.onPostExecute skips allTasksLoaded for this id.
     */
    public static void loadSuggestedBillModel(final Context context, final OnModelsLoadListener listener, final boolean isCurrentBillCycle) {
        TariffData.loadCurrentBillModel(context, SUGGESTED_CURRENT_BILL_ID, listener, isCurrentBillCycle);
    }

    /**
     * Computes the range for a current-bill task and loads it for the selected plan. minDate is
     * the billing cycle calendar's instant, and maxDate is the stored KEY_CURRENT_BILL_LAST_TIME.
     * That value is renewed only when it is at least an hour behind one hour before now, or when
     * reloadCurrentBill is set. A renewal cancels the running current-bill tasks first. Nothing
     * happens when no plan is selected.
     */
    public static void loadCurrentBillModel(final Context context, final int currentBillSwitch, final OnModelsLoadListener listener, boolean reloadCurrentBill) {

        final String planName = TariffData.getPreferences(context).getString(TariffData.KEY_SELECTED_PLAN_NAME, null);

        if (planName != null) {
            selectedPlanName = planName;
        } else {
            return;
        }
        Calendar cal = DataRange.getBillingCycleCalendar(context);
        long minDate = cal.getTimeInMillis();
        cal = Calendar.getInstance();
        // The default is now, so on a first call maxDate - lastTime is about minus one hour and no
        // renewal happens. Nothing is stored on that path, so until a renewal stores a value, each
        // call ends its range at its own current time.
        long lastTime = getPreferences(context).getLong(KEY_CURRENT_BILL_LAST_TIME, cal.getTimeInMillis());
        cal.add(Calendar.HOUR_OF_DAY, -1);
        long maxDate = cal.getTimeInMillis();
        // Example: with 10:00 stored, at 11:30 maxDate is 10:30, only 30 minutes later, so 10:00
        // stays and the cached query is reused. At 12:10 maxDate is 11:10, 70 minutes later, so
        // 11:10 is stored and the range moves.
        if (((maxDate - lastTime) >= RE_CALCULATE_DURATION) || reloadCurrentBill) {
            getPreferences(context).edit().putLong(KEY_CURRENT_BILL_LAST_TIME, maxDate).commit();
            lastTime = maxDate;

            // The old tasks and their queries are removed first, so loadModels below creates new
            // ones for the new range instead of adjusting the old ones.
            removeCurrentBillTask();
        }
        TariffData.loadModels(context, currentBillSwitch, minDate, lastTime, planName, listener);
    }

    /**
     * Shortest month in milliseconds: getLeastMaximum(DAY_OF_MONTH) is 28 for the Gregorian
     * calendar, which gives 2,419,200,000 ms. Dividing a range by it counts months, rounding down:
     * a 92-day range gives 3 and a 184-day range gives 6.
     */
    final static long MIN_MILLIS_PER_MONTH = 24L * 60 * 60 * 1000 * Calendar.getInstance(Locale.US).getLeastMaximum(Calendar.DAY_OF_MONTH);
    /**
     * One hour; loadCurrentBillModel moves the end of the current-bill range at most this often.
     */
    final static long RE_CALCULATE_DURATION = 60 * 60 * 1000;   // 3600000;

    /**
     * true recomputes the subscribed current bill with a new range and no listener; false only
     * cancels and drops the current-bill tasks and their queries.
     */
    public static void reloadCurrentBillTaskOrRemove(final Context context, final boolean reloadTask) {
        if (reloadTask) {
            loadSubscribedBillModel(context, null, true);
        } else {
            removeCurrentBillTask();

        }
    }

    /**
     * Cancels and unlinks the subscribed and suggested current-bill tasks of the live catalogue,
     * and drops their cached entry queries, so the next query for ids 100 and 101 starts over.
     * Tasks on mTariffDataUpdate are left alone.
     */
    private static void removeCurrentBillTask() {
        if (mTariffData != null) {
            tasksQueueingLock.lock();
            final ListIterator<LoadModelsTask> tasksIterator = mTariffData.tasks.listIterator();
            while (tasksIterator.hasNext()) {
                final LoadModelsTask task = tasksIterator.next();
                if (isSubscribedModelTaskId(task.id) || isSuggestedModelTaskId(task.id)) {
                    task.cancel();
                    tasksIterator.remove();
                }
            }
            final Iterator<QueryEntriesTask> queryTasksIterator = QueryEntriesTask.tasks.iterator();
            while (queryTasksIterator.hasNext()) {
                final QueryEntriesTask queryTask = queryTasksIterator.next();
                if (isSubscribedModelTaskId(queryTask.id) || isSuggestedModelTaskId(queryTask.id)) {
                    if (queryTask.loader != null) {
                        // cancel(false) does not interrupt a query that is already running.
                        queryTask.loader.cancel(false);
                    }
                    queryTasksIterator.remove();
                }
            }
            tasksQueueingLock.unlock();
        }
    }

    public static void loadModels(final Context context, final int billingPeriodId, long minDate, long maxDate, OnModelsLoadListener listener) {
        loadModels(context, billingPeriodId, minDate, maxDate, null, listener);
    }

    /**
     * Main entry for model requests. It starts the catalogue load on first use, or an update check
     * later, and asks QueryEntriesTask for the entries of the range. On every catalogue from
     * getPackagesList it finds or creates the LoadModelsTask for id and attaches the listener,
     * either to the whole task or to the Task for planName. Listened tasks are moved ahead of idle
     * ones. After the lock is released, the listener is told what is already known. A null
     * listener only starts or refreshes the work.
     */
    public static void loadModels(final Context context, final int id, long minDate, long maxDate, String planName, OnModelsLoadListener listener) {

        // Checked once, so every branch below works with the same answer.
        final boolean connected = hasConnectivity(context);
        // First request, or the first after a shutdown: register the change listeners and create
        // the placeholder that collects tasks until the catalogue arrives.
        if (mTariffData == null) {
            ComponentCallbacksListener.register(context);
            DefaultPreferencesChangeListener.register(context);
            PreferencesChangeListener.register(context);
            NoDataSharePrefsChangeListener.register(context);
            if (LoadPackagesTask.tempTariffData == null) {
                LoadPackagesTask.tempTariffData = new TariffData();
            }
            String countryCode = TelephonyUtils.getSimOrNetworkCountry(context);


            // Supported countries whose STD codes are not stored yet load those first;
            // LoadSTDsTask starts LoadPackagesTask when it succeeds.
            if (CountryCodes.isSupportedCountry(countryCode) && !CountryCodes.hasIsoFlag(context, countryCode)) {
                if (connected) {
                    LoadSTDsTask.startIfNotRunning(context, countryCode);
                } else {
                    ConnectivityChangeReceiver.register(context);
                }
            } else if (!connected && !getFile(context).exists()) {
                ConnectivityChangeReceiver.register(context);
            } else {
                LoadPackagesTask.startIfNotRunning(context);
            }
        } else if (connected) {
            UpdatePackagesTask.startIfNotRunning(context);
        }

        // Returns the cached entries only when id and range match a finished query. Otherwise it
        // returns null and schedules a query, whose onPostExecute later calls execute on the
        // matching tasks. A null here therefore means the work is pending, not that there is no
        // usage.
        final List<BillEntry>[] entries = QueryEntriesTask.query(context, id, minDate, maxDate);

        boolean isFirstUpdate = false;
        LoadModelsTask listenedModelsTask = null;
        LoadModelsTask.Task modelsDetailsTask = null;
        // Held across all catalogues, so worker threads polling the queues see either the old
        // lists or the fully reordered ones.
        tasksQueueingLock.lock();
        try {
            for (TariffData tariffData : TariffData.getPackagesList()) {
                LoadModelsTask loadModelsTask = null;
                ListIterator<LoadModelsTask> tasksIterator = tariffData.tasks.listIterator();
                // Index of the first task without listeners, searched for only when a listener is
                // being added. A listened task found after that index is moved there. Example:
                // with [A listened, B idle, C with this id] the index is 1; C is removed here and
                // reinserted at 1 further down, giving [A, C, B].
                int firstEmptyListenerNodeIndex = -1;
                while (tasksIterator.hasNext()) {
                    final int taskIndex = tasksIterator.nextIndex();
                    final LoadModelsTask task = tasksIterator.next();
                    if (listener != null && firstEmptyListenerNodeIndex < 0 && !task.hasListeners()) {
                        firstEmptyListenerNodeIndex = taskIndex;
                    }
                    if (task.id == id) {
                        // A task at or before the first idle task is already in place, so the
                        // index is reset and no reinsertion happens.
                        if (listener != null && firstEmptyListenerNodeIndex >= 0) {
                            if (firstEmptyListenerNodeIndex < taskIndex) {
                                // re-inserted below at the first node without listeners
                                tasksIterator.remove();
                            } else {
                                firstEmptyListenerNodeIndex = -1;
                            }
                        }
                        loadModelsTask = task;
                        break;
                    }
                }

                if (loadModelsTask == null) {
                    // no task for this id exist yet - creating new
                    loadModelsTask = new LoadModelsTask(Objects.requireNonNull(tariffData), id);
                    loadModelsTask.setDateRange(minDate, maxDate);
                    // With a listener and an idle position, the new task is not appended now; it
                    // is inserted at that position below, after the listener is attached.
                    if (listener == null || firstEmptyListenerNodeIndex < 0) {
                        tariffData.tasks.add(loadModelsTask);
                    }

                    if (null != tariffData) {
                        if (entries != null) {
                            // Entries are ready only when the same range was queried before.
                            // Otherwise the QueryEntriesTask loader runs this task when its query
                            // finishes.
                            loadModelsTask.execute(context, entries);
                        }
                    }

                }
                if (listener != null) {
                    LoadModelsTask.Task listenerTask;
                    boolean isListenerAdded;
                    // A plan name targets one package's Task inside the LoadModelsTask. That Task
                    // is reordered by the same first-idle rule, so the listened package is
                    // computed first.
                    if (planName != null) {
                        ListIterator<LoadModelsTask.Task> listenerTasksIterator = loadModelsTask.tasks.listIterator();
                        int modelsDataEmptyNodeIndex = -1;
                        while (true) {
                            // The end of the list without a match means there is no Task for this
                            // plan, and the listener counts as newly added.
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
                            // Set.add returns false when this listener is already registered,
                            // which turns off the replay of initial callbacks below.
                            isListenerAdded = listenerTask.listeners.add(listener);
                            if (isListenerAdded) {
                                if (modelsDataEmptyNodeIndex >= 0 && modelsDataEmptyNodeIndex < listernerTaskIndex) {

                                    listenerTasksIterator.remove();
                                    loadModelsTask.tasks.add(modelsDataEmptyNodeIndex, listenerTask);
                                }

                                // A finished Task is being listened to again. If its details are
                                // in memory, it leaves the holding cache, since listeners now keep
                                // it. If the details were dropped and no loader is running, a
                                // Loader recomputes the model so the details become available
                                // again.
                                if (listenerTask.result != null && mTariffData != null) {

                                    if (listenerTask.result.billDetails != null) {
                                        if (listenerTask.name != null || !listenerTask.name.equals(getPreferences(context).getString(KEY_SELECTED_PLAN_NAME, null))) {
                                            tariffData.detailsHoldingTasksCache.remove(listenerTask);
                                        }
                                    } else if (listenerTask.loader == null) {
                                        // if models details didn't fit in memory - reload them now
                                        new LoadModelsTask.Task.Loader(Objects.requireNonNull(listenerTask), context, entries);
                                    }
                                }
                            }
                            break;
                        }

                        // Only while the catalogue is not loaded, a Task keyed by plan name alone
                        // is added to the placeholder. LoadPackagesTask later moves its listeners
                        // to the real package Task with the same name.
                        if (listenerTask == null && mTariffData == null) {
                            // this plan is first time listened
                            LoadModelsTask.Task newModelsDetailsTask = new LoadModelsTask.Task(Objects.requireNonNull(loadModelsTask), planName);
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
                        // Without a plan name, the listener is told about every package model of
                        // the task.
                        isListenerAdded = loadModelsTask.listeners.add(listener);
                        if (tariffData == mTariffData) {
                            // only the current tariff data reports back to the listener
                            modelsDetailsTask = null;
                            listenedModelsTask = loadModelsTask;
                            isFirstUpdate = isListenerAdded;
                        }
                    }
                    if (firstEmptyListenerNodeIndex >= 0) {
                        // Inserting at the saved index also places a new task that was held back
                        // from the end of the list above.
                        tariffData.tasks.add(firstEmptyListenerNodeIndex, loadModelsTask);
                    }
                }

                // if time range changed - update and reload:
                if (loadModelsTask.minDate != minDate || loadModelsTask.maxDate != maxDate) {
                    // Task.Loader reads minDate and maxDate from its LoadModelsTask in
                    // doInBackground, so the range must be set before the loaders restart.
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
        // is loaded and neither the STD nor the packages load is running. Initial state is sent
        // only to a listener newly added on this call.
        if (listener != null) {
            // For example, an offline start without a catalogue file registers the connectivity
            // receiver, so neither task is running and the listener gets this error. The request
            // stays queued on the placeholder.
            if (mTariffData == null && !LoadPackagesTask.isRunning() && !LoadSTDsTask.isRunning()) {
                listener.onError(new UnknownHostException());
            } else if (isFirstUpdate) {

                // A whole-period listener gets the package count, then, if entries are ready,
                // whether there is usage and each model already computed.
                if (planName == null) {
                    listener.onInitialized(mTariffData.packages.size());
                    if (entries != null) {
                        listener.onEntriesQueried(entries.length > 0);
                        for (LoadModelsTask.Task listenedTask : listenedModelsTask.tasks) {
                            if (listenedTask.result != null) {
                                listener.onModelLoaded(listenedTask.result);
                            }
                        }
                    }
                } else {
                    // A plan listener is told one plan when its Task exists on the live catalogue,
                    // otherwise 0; the model is replayed if it is already computed.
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

    /**
     * Removes a whole-task listener from the task with this id.
     */
    public static void removeModelsListener(int id, OnModelsLoadListener listener) {
        removeModelsListener(id, null, listener);
    }

    /**
     * Removes the listener from the task with this id on every catalogue: from the task itself
     * when planName is null, otherwise from that plan's Task. A task that lost the listener is
     * moved down to just before the first following task without listeners, or to the end, so idle
     * work falls behind listened work. Example: with [A having L, B listened, C idle], removing L
     * from A gives [B, A, C].
     */
    public static void removeModelsListener(int id, String planName, OnModelsLoadListener listener) {
        if (mTariffData == null && LoadPackagesTask.tempTariffData == null) {
            return;
        }
        tasksQueueingLock.lock();
        try {
            for (TariffData tariffData : TariffData.getPackagesList()) {
                ListIterator<LoadModelsTask> modelsLoadTaskIterator = tariffData.tasks.listIterator();
                LoadModelsTask modelsLoadTask = null;

                while (modelsLoadTaskIterator.hasNext()) {
                    final LoadModelsTask task = modelsLoadTaskIterator.next();
                    if (task.id != id) {
                        continue;
                    } else if (!task.removeListener(planName, listener)) {
                        break;
                    } else if (!modelsLoadTaskIterator.hasNext()) {
                        break;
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
                // If every following task is listened, the loop stops at the end of the list and
                // the task is appended.
                modelsLoadTaskIterator.add(modelsLoadTask);
            }
        } finally {
            tasksQueueingLock.unlock();
        }

    }

    public static void removeModelsListener(OnModelsLoadListener listener) {
        removeModelsListener(null, listener);
    }

    /**
     * Removes the listener from every task on every catalogue. Only the leading run of listened
     * tasks is searched, since idle tasks cannot hold it. Tasks it was removed from are moved, in
     * their old order, to just after the tasks that still have listeners. Example: with [A having
     * L, B having M, C idle], removing L gives [B, A, C].
     */
    public static void removeModelsListener(String planName, OnModelsLoadListener listener) {

        if (mTariffData == null && LoadPackagesTask.tempTariffData == null) {
            return;
        }
        ListIterator<LoadModelsTask> modelsLoadTasksIterator;
        List<LoadModelsTask> tasksToMoveToEnd;
        LoadModelsTask task;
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
                for (LoadModelsTask tsk : tasksToMoveToEnd) {
                    modelsLoadTasksIterator.add(tsk);
                }
            }
        } finally {
            tasksQueueingLock.unlock();
        }
    }

    /**
     * Enforces the details limit. It first counts Tasks that are listened or belong to the
     * selected plan and whose details are or may become non-empty. For each LoadModelsTask it
     * stops at the first unlistened Task, since listened Tasks are kept in front. It then drops
     * cached Tasks whose details are known to be empty, counts the rest, and clears the details of
     * the oldest cached Tasks until the count is at most 1. Example: one listened Task plus one
     * cached Task counts 2, so the cached Task loses its details and leaves the cache.
     */
    final void trimDetailsHoldingCache() {
        int cacheCapacityLeft = 0;
        for (final LoadModelsTask task : tasks) {

            for (final LoadModelsTask.Task listenerTask : task.tasks) {
                if (!listenerTask.listeners.isEmpty() || (selectedPlanName != null && selectedPlanName.equals(listenerTask.name))) {
                    // A Task still computing (null result), or whose details were dropped (null
                    // billDetails), counts as holding details, since a Loader may still fill them.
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
        Iterator<LoadModelsTask.Task> cacheIterator = detailsHoldingTasksCache.iterator();
        while (cacheIterator.hasNext()) {
            final LoadModelsTask.Task task = cacheIterator.next();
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
                final LoadModelsTask.Task task = cacheIterator.next();
                if (task.result != null) {
                    task.result.billDetails = null;
                }
                cacheCapacityLeft--;
                cacheIterator.remove();
            }
        }
    }

    /**
     * Frees the bill details of every cached idle Task on all catalogues and empties the caches;
     * listened Tasks keep theirs. Used on moderate memory trims, and when listeners block a full
     * shutdown.
     */
    static void clearDetailsHoldingCaches() {

        for (final TariffData tariffData : TariffData.getPackagesList()) {

            for (final LoadModelsTask.Task listenerTask : tariffData.detailsHoldingTasksCache) {
                if (listenerTask.result != null && listenerTask.result.billDetails != null && listenerTask.result.billDetails.size() > 0) {
                    listenerTask.result.billDetails = null;
                }
            }
            tariffData.detailsHoldingTasksCache.clear();
        }
    }

    /**
     * Response to low memory. While any task on any catalogue still has listeners, only the idle
     * details are freed. Otherwise everything is torn down as in shutdownAndClearCaches, except
     * that isPreloaded stays set, so preloading is not started again.
     */
    public static void shutdownOrClearCaches(Context context) {
        if (mTariffData == null && LoadPackagesTask.tempTariffData == null) {
            return;
        }
        // while any task is still listened only the details caches are cleared
        for (final TariffData tariffData : TariffData.getPackagesList()) {
            for (final LoadModelsTask task : tariffData.tasks) {
                if (task.hasListeners()) {
                    TariffData.clearDetailsHoldingCaches();
                    return;
                }
            }
        }
        // shutdownNow interrupts running loaders; their doInBackground checks Thread.interrupted
        // and returns null, which onPostExecute ignores.
        if (loadModelsExecutor != null) {
            loadModelsExecutor.shutdownNow();
            loadModelsExecutor = null;
        }
        if (modelsReadWriteExecutor != null) {
            modelsReadWriteExecutor.shutdownNow();
            modelsReadWriteExecutor = null;
        }
        for (final TariffData tariffData : TariffData.getPackagesList()) {
            for (final LoadModelsTask task : tariffData.tasks) {
                task.cancel();
            }
        }
        QueryEntriesTask.shutdown();
        if (loadPackagesExecutor != null) {
            loadPackagesExecutor.shutdownNow();
            loadPackagesExecutor = null;
        }
        LoadSTDsTask.cancel();
        LoadPackagesTask.cancel();
        UpdatePackagesTask.cancel();
        DefaultPreferencesChangeListener.unregister(context);
        NoDataSharePrefsChangeListener.unregister(context);
        PreferencesChangeListener.unregister(context);
        ConnectivityChangeReceiver.unregister(context);
        ComponentCallbacksListener.unregister(context);
        // Dropping both catalogues and the placeholder makes the next loadModels call start from
        // scratch: it registers the listeners and loads the catalogue again.
        LoadPackagesTask.tempTariffData = null;
        LoadPackagesTask.instance = null;
        UpdatePackagesTask.instance = null;
        TariffData.mTariffData = null;
        TariffData.mTariffDataUpdate = null;
    }

    public static void shutdownAndClearCachesSafely(Context context) {
        if (BillsFeatureSpectator.isBillsOnInCountry(TelephonyUtils.getSimOrNetworkCountry(context))) {
            shutdownAndClearCaches(context);
        }
    }

    /**
     * Stops all loading, cancels every task, unregisters every listener and receiver, and forgets
     * the catalogues, so the next loadModels starts from scratch. It also resets isPreloaded, so
     * the default periods can be preloaded again. Does nothing if nothing was ever started.
     */
    public static void shutdownAndClearCaches(Context context) {
        if (mTariffData == null && LoadPackagesTask.tempTariffData == null) {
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
            for (final LoadModelsTask task : tariffData.tasks) {
                task.cancel();
            }
        }
        QueryEntriesTask.shutdown();
        if (loadPackagesExecutor != null) {
            loadPackagesExecutor.shutdownNow();
            loadPackagesExecutor = null;
        }
        LoadSTDsTask.cancel();
        LoadPackagesTask.cancel();
        UpdatePackagesTask.cancel();

        DefaultPreferencesChangeListener.unregister(context);
        NoDataSharePrefsChangeListener.unregister(context);
        PreferencesChangeListener.unregister(context);
        ConnectivityChangeReceiver.unregister(context);
        ComponentCallbacksListener.unregister(context);
        LoadPackagesTask.tempTariffData = null;
        LoadPackagesTask.instance = null;
        UpdatePackagesTask.instance = null;
        mTariffData = null;
        mTariffDataUpdate = null;
        isPreloaded = false;
    }

    /**
     * True only when an active network exists and reports itself connected.
     */
    static boolean hasConnectivity(Context context) {
        ConnectivityManager systemService = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = systemService.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Marks the saved models for ids 0 to 2 and 100 as stale, so LoadModelsTask.execute recomputes
     * them instead of reading disk. Id 101 is not included because suggested models are never
     * saved. Called when the catalogue, the billing cycle or the mobile data setting changes.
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

    /**
     * Loads the first catalogue in the background, then puts it in place of the placeholder.
     * instance is non-null exactly while a run is pending. tempTariffData collects the tasks and
     * listeners registered before the catalogue exists.
     */
    static class LoadPackagesTask extends BackgroundTask<Void, Void, LoadPackagesTask.ResultHolder> {
        private final Context context;
        static LoadPackagesTask instance;
        static TariffData tempTariffData;

        static boolean isRunning() {
            return instance != null;
        }

        /**
         * Starts only when no catalogue is loaded and no run is pending.
         */
        static void startIfNotRunning(Context context) {
            if ((TariffData.mTariffData == null) && (instance == null)) {
                instance = new LoadPackagesTask(context);
                TariffData.initLoadPackagesExecutor();
                instance.executeOnExecutor(TariffData.loadPackagesExecutor);
            }
        }

        static void cancel() {
            if (instance != null) instance.cancel(true);
        }

        private LoadPackagesTask(Context context) {
            this.context = context.getApplicationContext();
        }

        /**
         * Takes one of two paths. With a catalogue file and a stored timestamp, the file is
         * decrypted and parsed; when online, server changes are merged, re-encrypted and written
         * back, and saved models are marked stale. Otherwise the full catalogue is downloaded, and
         * loadFromServer also writes it to the file. Any failure is returned as an
         * ExceptionHolder, so onPostExecute can report it.
         */
        @Override
        protected LoadPackagesTask.ResultHolder doInBackground(Void... voids) {
            try {
                Gson gson = TariffData.prepareGson(context);
                File file = TariffData.getFile(context);
                SharedPreferences preferences = TariffData.getPreferences(context);
                TariffData usageData;
                if (file.exists() && preferences.contains("last updated")) {
                    String json = null;
                    // Only IOException is tolerated here, so a failed update check still lets the
                    // stored catalogue load; offline, the server is not asked at all.
                    if (TariffData.hasConnectivity(context)) try {
                        json = TariffData.loadFromServer(context);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    final String fileContent;
                    try {
                        fileContent = AesCrypto.decrypt(new String(new AtomicFile(file).readFully()));
                        usageData = gson.fromJson(fileContent, TariffData.class);

                    } catch (Exception e) {
                        // A file that cannot be decrypted or parsed is deleted. The next load then
                        // downloads the full catalogue, since loadFromServer asks for timestamp 0
                        // when there is no file. Other exceptions are rethrown to the outer catch.
                        if (e instanceof IllegalArgumentException
                                || e instanceof JsonSyntaxException
                                || e instanceof IllegalBlockSizeException) {
                            // the stored file is invalid, so it is dropped
                            file.delete();
                            return new LoadPackagesTask.ResultHolder.ExceptionHolder(e);
                        }
                        throw e;
                    }

                    // Merges only when the change set actually contains something.
                    if (json != null && TariffData.isDataInside(json, context)) {
                        usageData.update(gson.fromJson(json, TariffData.class));
                        // The merged catalogue is serialised with its @Expose fields, encrypted
                        // and written atomically.
                        TariffData.writeToFile(AesCrypto.encrypt(gson.toJson(usageData)), file);
                        TariffData.savedBillsObsoleted(context);
                        preferences.edit().putString("last updated", usageData.lastUpdate).commit();
                    }
                } else {
                    usageData = gson.fromJson(TariffData.loadFromServer(context), TariffData.class);
                    preferences.edit().putString("last updated", usageData.lastUpdate).commit();
                }
                return new LoadPackagesTask.ResultHolder.PackagesHolder(usageData);
            } catch (Exception e) {
                Log.e("TariffData", e.toString());
                e.printStackTrace();
                return new LoadPackagesTask.ResultHolder.ExceptionHolder(e);
            }
        }


        public void setFacetsLoadListener(OnFacetsLoadListener listener) {
            facetsLoadListener = listener;
        }

        private OnFacetsLoadListener facetsLoadListener;

        /**
         * Publishes the result. On error, every listener waiting on the placeholder gets onError,
         * and an IOException while offline waits for connectivity to retry. On success, the
         * placeholder's tasks are rebuilt against the real catalogue under the lock and started.
         * Their listeners are then told the package count and whether entries exist.
         */
        @Override
        protected void onPostExecute(LoadPackagesTask.ResultHolder result) {
            // Cleared first, so isRunning reports false during the callbacks and a retry can start
            // a new run.
            instance = null;
            TariffData usageData;
            try {
                usageData = result.get();
            } catch (Exception e) {
                if (e instanceof IOException && !TariffData.hasConnectivity(context)) ConnectivityChangeReceiver.register(context);
                for (LoadModelsTask task : tempTariffData.tasks) {
                    for (OnModelsLoadListener l : task.listeners) l.onError(e);
                    for (LoadModelsTask.Task subTask : task.tasks)
                        for (OnModelsLoadListener l : subTask.listeners) l.onError(e);
                }
                if (facetsLoadListener != null) {
                    facetsLoadListener.onError(e);
                    facetsLoadListener = null;
                }
                return;
            }

            // A null catalogue is reported as zero plans, and the placeholder stays in place.
            if (usageData == null) {
                for (LoadModelsTask task : tempTariffData.tasks) {
                    for (OnModelsLoadListener l : task.listeners) l.onInitialized(0);
                    for (LoadModelsTask.Task subTask : task.tasks)
                        for (OnModelsLoadListener l : subTask.listeners) l.onInitialized(0);
                }
            } else {
                TariffData.tasksQueueingLock.lock();
                try {
                    TariffData.mTariffData = usageData;
                    TariffData tempTariffData = LoadPackagesTask.tempTariffData;
                    LoadPackagesTask.tempTariffData = null;
                    TariffData.mTariffData.mMobileDataTypeHolder = tempTariffData.mMobileDataTypeHolder;
                    // New tasks are built from the real package list. Task-level listeners move
                    // over as they are; plan listeners move only if a package with that name
                    // exists, since addListeners returns false otherwise.
                    for (LoadModelsTask task : tempTariffData.tasks) {
                        LoadModelsTask model = new LoadModelsTask(Objects.requireNonNull(TariffData.mTariffData), task.id);
                        model.setDateRange(task.minDate, task.maxDate);
                        model.addListeners(null, task.listeners);
                        for (LoadModelsTask.Task subTask : task.tasks)
                            model.addListeners(subTask.name, subTask.listeners);

                        TariffData.mTariffData.tasks.add(model);
                        // execute starts the models at once when the entries query for this id and
                        // range has already finished; otherwise the pending query starts them.
                        model.execute(context);
                    }
                } finally {
                    TariffData.tasksQueueingLock.unlock();
                }

                // The package count is reported as plansCount, while plan listeners get 1.
                final int status = TariffData.mTariffData.packages.size();
                for (LoadModelsTask task : TariffData.mTariffData.tasks) {
                    // Same id and range as the execute above, so this returns the cached entries,
                    // or null, without scheduling another query.
                    List<BillEntry>[] allEntries = QueryEntriesTask.query(context, task.id, task.minDate, task.maxDate);
                    for (OnModelsLoadListener l : task.listeners) {
                        l.onInitialized(status);
                        if (allEntries != null) l.onEntriesQueried(allEntries.length > 0);
                    }
                    for (LoadModelsTask.Task subTask : task.tasks)
                        for (OnModelsLoadListener l : subTask.listeners) {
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

        /**
         * Carries either a catalogue or the exception caught in doInBackground to onPostExecute;
         * get returns the first or throws the second.
         */
        public interface ResultHolder {
            TariffData get() throws Exception;

            public static class ExceptionHolder implements LoadPackagesTask.ResultHolder {

                private final Exception exception;

                public ExceptionHolder(Exception e) {
                    exception = e;
                }

                @Override
                public TariffData get() throws Exception {
                    throw exception;
                }
            }

            public static class PackagesHolder implements LoadPackagesTask.ResultHolder {

                private final TariffData result;

                public PackagesHolder(TariffData data) {
                    result = data;
                }

                @Override
                public TariffData get() {
                    return result;
                }
            }
        }
    }

    /**
     * Downloads the country's STD code list into the usage database before the catalogue is
     * loaded. The country is flagged afterwards so later starts skip this step, and onPostExecute
     * starts the packages load.
     */
    static class LoadSTDsTask extends BackgroundTask<Void, Void, LoadSTDsTask.ResultHolder> {
        private Context context;

        static boolean isRunning() {
            return instance != null;
        }

        static void cancel() {
            if (instance != null) instance.cancel(true);
        }

        private static LoadSTDsTask instance;
        private String iso;

        private LoadSTDsTask(Context context, String countryIso) {
            this.context = context;
            iso = countryIso;
        }

        /**
         * Starts only when no catalogue is loaded and no STD run is pending.
         */
        static void startIfNotRunning(Context context, String iso) {
            if ((TariffData.mTariffData == null) && (instance == null)) {
                instance = new LoadSTDsTask(context, iso);
                TariffData.initloadSTDsExecutor();
                instance.executeOnExecutor(TariffData.loadSTDsExecutor);
            }
        }

        /**
         * Inserts all codes in one transaction. endTransaction commits only after
         * setTransactionSuccessful, so if resolving names or inserting fails, none of the codes
         * are stored.
         */
        @Override
        protected LoadSTDsTask.ResultHolder doInBackground(Void... voids) {
            try {
                Gson gson = new Gson();
                String jsonStds = TariffData.loadSTDsFromServer(context);
                Log.d("STDJson", jsonStds);
                List<StdCode> stdCodes = gson.fromJson(jsonStds, new TypeToken<List<StdCode>>() {

                }.getType());
                UsageDatabase db = UsageDatabase.getInstance(context);
                SQLiteDatabase rawDb = db.getRawWritableDatabase();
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
                return new LoadSTDsTask.ResultHolder.STDsResultHolder(true);
            } catch (Exception e) {
                e.printStackTrace();
                return new LoadSTDsTask.ResultHolder.ExceptionHolder(e);
            }
        }

        /**
         * On error, every listener waiting on the placeholder gets onError, and an IOException
         * while offline waits for connectivity. On success, the packages load starts, or waits for
         * connectivity when offline without a catalogue file.
         */
        @Override
        protected void onPostExecute(LoadSTDsTask.ResultHolder result) {
            instance = null;
            boolean stdsLoaded;
            try {
                stdsLoaded = result.isLoaded();
            } catch (Exception e) {
                if (e instanceof IOException && !TariffData.hasConnectivity(context)) ConnectivityChangeReceiver
                        .register(context);
                for (LoadModelsTask task : LoadPackagesTask.tempTariffData.tasks) {
                    for (OnModelsLoadListener l : task.listeners) l.onError(e);
                    for (LoadModelsTask.Task subTask : task.tasks) {
                        for (OnModelsLoadListener l : subTask.listeners)
                            l.onError(e);
                    }
                }
                return;
            }
            if (stdsLoaded) {
                if (!TariffData.hasConnectivity(context) && !TariffData.getFile(context).exists())
                    ConnectivityChangeReceiver.register(context);
                else
                    LoadPackagesTask.startIfNotRunning(context);
                // The flag is set only on success, so a failed download is tried again on the next
                // start.
                CountryCodes.setIsoFlag(context, iso);
            }
        }

        public interface ResultHolder {
            boolean isLoaded() throws Exception;

            public static class ExceptionHolder implements LoadSTDsTask.ResultHolder {

                private final Exception exception;

                public ExceptionHolder(Exception e) {
                    exception = e;
                }

                @Override
                public boolean isLoaded() throws Exception {
                    throw exception;
                }
            }

            public static class STDsResultHolder implements LoadSTDsTask.ResultHolder {

                private final boolean loaded;

                public STDsResultHolder(boolean data) {
                    loaded = data;
                }

                @Override
                public boolean isLoaded() {
                    return loaded;
                }
            }
        }
    }

    /**
     * Checks for catalogue changes once a catalogue is live. doInBackground returns the merged
     * catalogue only when the server reported changes and they were written back. Otherwise it
     * returns null, and network and crypto errors are printed and also give null. It runs on the
     * packages executor, after any earlier initial load there has finished.
     */
    static class UpdatePackagesTask extends BackgroundTask<Void, Void, TariffData> {
        static UpdatePackagesTask instance;
        private final Context context;

        static void startIfNotRunning(Context context) {
            if (instance == null) {
                instance = new UpdatePackagesTask(context);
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
        private UpdatePackagesTask(Context context) {
            this.context = context.getApplicationContext();
        }

        @Override
        protected TariffData doInBackground(Void... params) {
            TariffData result = null;
            try {
                Gson gson = TariffData.prepareGson(context);
                File file = TariffData.getFile(context);
                SharedPreferences shp = TariffData.getPreferences(context);
                // With the catalogue file present, this asks only for the changes since the stored
                // timestamp.
                String json = TariffData.loadFromServer(context);
                if (json != null && TariffData.isDataInside(json, context)) {
                    // read and decrypt extant data
                    TariffData data = gson.fromJson(AesCrypto.decrypt(new String(new AtomicFile(file).readFully())), TariffData.class);
                    // apply the update
                    data.update(gson.fromJson(json, TariffData.class));
                    // Do not forget to rewrite!
                    TariffData.writeToFile(AesCrypto.encrypt(gson.toJson(data)), file);
                    shp.edit().putString("last updated", data.lastUpdate).commit();
                    result = data;
                }
            } catch (IOException | GeneralSecurityException ex) {
                ex.printStackTrace();
            }
            return result;
        }

        /**
         * Installs the merged catalogue as mTariffDataUpdate without touching mTariffData. Tasks
         * of an earlier pending update are cancelled. Every live task is copied onto the new
         * catalogue, with its range and listeners, and started. The live models stay visible until
         * Task.Loader finds all update loaders done and swaps the catalogues.
         */
        @SuppressWarnings("ConstantConditions")
        @Override
        protected void onPostExecute(TariffData result) {
            instance = null;
            if (result != null) {
                TariffData.tasksQueueingLock.lock();
                try {
                    if (TariffData.mTariffDataUpdate != null)
                        for (LoadModelsTask task : TariffData.mTariffDataUpdate.tasks)
                            task.cancel();
                    TariffData.mTariffDataUpdate = result;
                    // Saved models belong to the old catalogue, so they are marked stale before
                    // the copies run; the copies then recompute instead of reading disk.
                    TariffData.savedBillsObsoleted(context);
                    TariffData.mTariffDataUpdate.mMobileDataTypeHolder = TariffData.mTariffData.mMobileDataTypeHolder;
                    // launch the current tasks again on the new data instance
                    Iterator<LoadModelsTask> itr = TariffData.mTariffData.tasks.iterator();
                    while (itr.hasNext()) {
                        LoadModelsTask oldTask = itr.next();
                        LoadModelsTask newTask = new LoadModelsTask(Objects.requireNonNull(TariffData.mTariffDataUpdate), oldTask.id);
                        newTask.setDateRange(oldTask.minDate, oldTask.maxDate);
                        newTask.listeners.addAll(oldTask.listeners);
                        for (LoadModelsTask.Task oldItem : oldTask.tasks)
                            newTask.addListeners(oldItem.name, oldItem.listeners);
                        TariffData.mTariffDataUpdate.tasks.add(newTask);
                        newTask.execute(context);
                    }
                } finally {
                    TariffData.tasksQueueingLock.unlock();
                }
            }
        }
    }

    /**
     * One cached entries query per task id. A range is queried once, and later calls with the same
     * range get resultSet. worker holds the query's runnable while it waits in WorkQueue, which
     * has no storage of its own.
     */
    static class QueryEntriesTask {
        private static final int POOL_SIZE = 1;
        static ThreadPoolExecutor executor;

        final int id;

        long minDate;
        long maxDate;
        QueryEntriesTask.Loader loader;
        List<BillEntry> resultSet[];
        Runnable worker;
        final static List<QueryEntriesTask> tasks = new ArrayList<>();

        /**
         * Returns cached entries or schedules a query, under the shared lock. Same id and same
         * range: the stored result, which is null while the query still runs. Same id and a new
         * range: the old loader is cancelled, the slots are reset and a new query starts,
         * returning null. New id: a task is added and queried. Example: id 0 queried for January,
         * then for January to March, runs twice, and the first result is dropped.
         */
        static List<BillEntry>[] query(Context context, int id, long minDate, long maxDate) {
            QueryEntriesTask task = null;
            TariffData.tasksQueueingLock.lock();
            try {
                for (QueryEntriesTask existing : tasks)
                    if (existing.id == id) {
                        if (existing.minDate == minDate && existing.maxDate == maxDate)
                            return existing.resultSet;
                        task = existing;
                        break;
                    }
                if (task != null) {
                    if (task.loader != null)
                        task.loader.cancel(true);
                    task.loader = null;
                    task.resultSet = null;
                    task.worker = null;
                } else {
                    task = new QueryEntriesTask(id);
                    tasks.add(task);
                }
                task.minDate = minDate;
                task.maxDate = maxDate;
                // The Loader's constructor submits itself; the instance is kept through
                // queryTask.loader once it starts.
                new QueryEntriesTask.Loader(Objects.requireNonNull(task), context);
                return null;
            } finally {
                TariffData.tasksQueueingLock.unlock();
            }
        }

        /**
         * Stops the query pool, interrupting a running query, cancels pending loaders without
         * interrupting them, and forgets all cached results.
         */
        static void shutdown() {
            executor.shutdownNow();
            executor = null;
            for (QueryEntriesTask task : tasks)
                if (task.loader != null)
                    task.loader.cancel(false);
            tasks.clear();
        }


        private QueryEntriesTask(int id) {
            this.id = id;
        }

        /**
         * Background query of one entries range. It counts history, samples the share of 2G data
         * rows, turns call, SMS and mobile-byte rows into BillEntry lists, and hands them to the
         * matching LoadModelsTasks.
         */
        static class Loader extends BackgroundTask<Long, Void, List<BillEntry>[]> {

                /**
                 * Counts the rows older than maxDate in the calls, SMS and mobile-bytes tables.
                 * The three sub-selects are summed, so a total of zero means no usage history at
                 * all.
                 */
                private static final String QUERY_TOTAL_ENTRIES_COUNT_FORMAT = "SELECT " +
                        "(SELECT COUNT(*) FROM %s WHERE date < ?) + " +
                        "(SELECT COUNT(*) FROM %s WHERE date < ?) + " +
                        "(SELECT COUNT(*) FROM %s WHERE date < ?)";
                private MobileDataHandler mobileDataHandler;
                final QueryEntriesTask queryTask;
                private final Context context;
                Loader(QueryEntriesTask queryTask, Context context) {
                    this.queryTask = queryTask;
                    this.context = context.getApplicationContext();
                    // The single query thread is created on first use with WorkQueue, which hands
                    // out queued queries in the order of the task list.
                    if (QueryEntriesTask.executor == null) {
                        QueryEntriesTask.executor = new ThreadPoolExecutor(1, 1, 1L,
                                TariffData.LOADER_THREADS_KEEP_ALIVE_TIME_UNIT, new QueryEntriesTask.WorkQueue());
                        QueryEntriesTask.executor.allowCoreThreadTimeOut(true);
                    }
                    QueryEntriesTask.WorkQueue queue =
                            (QueryEntriesTask.WorkQueue) QueryEntriesTask.executor.getQueue();
                    // queryTask is set only around executeOnExecutor, so a runnable offered to the
                    // queue during that call lands in this task's worker slot. It is cleared
                    // afterwards, so no later offer writes into this task.
                    queue.queryTask = queryTask;
                    mobileDataHandler = new MobileDataHandler(context, queryTask.minDate, queryTask.maxDate, queryTask.id);
                    executeOnExecutor(QueryEntriesTask.executor, queryTask.minDate, queryTask.maxDate);
                    queue.queryTask = null;
                }

                @Override
                protected void onPreExecute() {
                    // Recording the loader lets query, removeCurrentBillTask and shutdown cancel
                    // this run.
                    queryTask.loader = this;
                    mobileDataHandler.checkMobileData();
                }

                /**
                 * Stores the entries, tells the listeners of the task with this id on each
                 * catalogue whether there is usage, and starts their model computation. Before the
                 * catalogue loads nothing is notified; the stored result is picked up when
                 * LoadPackagesTask runs the rebuilt tasks.
                 */
                @Override
                protected void onPostExecute(List<BillEntry>[] billEntries) {
                    queryTask.loader = null;
                    mobileDataHandler.completeDataInsertion();
                    queryTask.resultSet = billEntries;
                    if (TariffData.mTariffData != null) {
                        for (TariffData tariffData : TariffData.getPackagesList()) {
                            for (LoadModelsTask task : tariffData.tasks) {
                                if (task.id != queryTask.id) continue;
                                for (OnModelsLoadListener listener : task.listeners) {
                                    listener.onEntriesQueried(billEntries.length > 0);
                                }
                                for (LoadModelsTask.Task detailsTask : task.tasks) {
                                    for (OnModelsLoadListener listener : detailsTask.listeners) {
                                        listener.onEntriesQueried(billEntries.length > 0);
                                    }
                                }
                                task.execute(context, billEntries);
                                break;
                            }
                        }
                    }
                }

                /**
                 * Saves, on every catalogue, the network types used for this id's data usage: 2G
                 * alone, or 3G and 4G together.
                 */
                private void saveNetworkType(boolean is2G) {
                    final String[] networkType;
                    if (is2G)
                        networkType = new String[]{"2G"};
                    else
                        networkType = new String[]{"3G", "4G"};
                    for (TariffData packageData : TariffData.getPackagesList()) {
                        packageData.mMobileDataTypeHolder.saveNetworkTypeArray(queryTask.id, networkType);
                    }
                }

                /**
                 * Runs on the query thread. Returns an empty array when the database has no rows
                 * before maxDate or when all three lists are empty. Returns three lists, in the
                 * order calls, SMS, data, when any list has entries. Returns null when
                 * interrupted.
                 */
                @SuppressWarnings("unchecked")
                @Override
                protected List<BillEntry>[] doInBackground(Long... params) {
                    long minDate = params[0];
                    long maxDate = params[1];

                    UsageDatabase db = UsageDatabase.getInstance(context);
                    SQLiteDatabase database = db.getReadableDatabase();
                    long totalEntriesCount = DatabaseUtils.longForQuery(database,
                            String.format(QUERY_TOTAL_ENTRIES_COUNT_FORMAT,
                                    db.callsTable.getTableName(),
                                    db.smsTable.getTableName(),
                                    db.mobileBytesTable.getTableName()),
                            new String[]{Long.toString(maxDate),
                                    Long.toString(maxDate),
                                    Long.toString(maxDate)});
                    // With an empty array, listeners get onEntriesQueried(false), and each Loader
                    // computes a model from fixed charges only.
                    if (totalEntriesCount == 0) {
                        return new List[0];
                    }

                    // Calls in [minDate, maxDate) with a positive duration that are incoming or
                    // outgoing, oldest first; calls of other types and calls of zero length are
                    // left out.
                    SqlSelectBuilder callsQueryBuilder = SqlSelectBuilder.create()
                            .fromTable(db.callsTable)
                            .addColumn("*")
                            .whereGreaterOrEqual("date", minDate).and().whereLessThan("date", maxDate)
                            .and().whereGreaterThan("duration", 0).and()
                            .openGroup()
                            .whereEquals("type", android.provider.CallLog.Calls.INCOMING_TYPE).or()
                            .whereEquals("type", android.provider.CallLog.Calls.OUTGOING_TYPE)
                            .closeGroup()
                            .orderByAsc("date");

                    // SMS in the same half-open range, inbox and sent types only, oldest first.
                    SqlSelectBuilder smsQueryBuilder = SqlSelectBuilder.create()
                            .fromTable(db.smsTable)
                            .addColumn("*")
                            .whereGreaterOrEqual("date", minDate).and().whereLessThan("date", maxDate).and()
                            .openGroup()
                            .whereEquals("type", android.provider.Telephony.Sms.MESSAGE_TYPE_INBOX).or()
                            .whereEquals("type", android.provider.Telephony.Sms.MESSAGE_TYPE_SENT)
                            .closeGroup()
                            .orderByAsc("date");

                    SqlSelectBuilder billUsageQueryBuilder = SqlSelectBuilder.create()
                            .addColumn("*")
                            .fromTable(db.mobileBytesTable)
                            .whereGreaterOrEqual("date", minDate).and()
                            .whereLessThan("date", maxDate);

                    SqlSelectBuilder networkTypeQueryBuilder = SqlSelectBuilder.create()
                            .addColumn("*")
                            .fromTable(db.mobileBytesTable)
                            .whereEquals("network_type", "2G").and()
                            .whereGreaterOrEqual("date", minDate).and()
                            .whereLessThan("date", maxDate);

                    // The share of 2G rows picks the network type. 6 of 10 rows is 60 percent and
                    // 5 of 10 is exactly 50, so both save 2G; 4 of 10 saves 3G and 4G. Nothing is
                    // saved when the range has no data rows.
                    Cursor slowCursor = networkTypeQueryBuilder.query(database);
                    int slowEntries = slowCursor.getCount();
                    slowCursor.close();
                    Cursor totalCursor = billUsageQueryBuilder.query(database);
                    int totalEntries = totalCursor.getCount();
                    totalCursor.close();
                    if (totalEntries > 0) {
                        saveNetworkType((slowEntries * 100.0 / totalEntries) >= 50);
                    }

                    List<BillEntry> callEntries = generateEntriesFromCalls(callsQueryBuilder.query(database));

                    // Thread.interrupted reads and clears the flag set by cancel or shutdownNow;
                    // returning null abandons the run.
                    if (Thread.interrupted()) {
                        return null;
                    }

                    List<BillEntry> smsEntries = generateEntriesFromSMS(smsQueryBuilder.query(database));

                    if (Thread.interrupted()) {
                        return null;
                    }

                    List<BillEntry> dataEntries;
                    // When the handler says entries should be generated, the data entries come
                    // from it instead of the table. The network type then comes from
                    // MobileDataHandler.getMobileDataNetworkType rather than from the 2G share
                    // above.
                    if (mobileDataHandler.shouldGenerateEnteries()) {
                        dataEntries = mobileDataHandler.generateNewDataEntries();
                        saveNetworkType(MobileDataHandler.getMobileDataNetworkType(context).equals("2G"));
                    } else {
                        dataEntries = generateEntriesFromData(billUsageQueryBuilder.query(database));
                    }

                    if (Thread.interrupted()) {
                        return null;
                    }

                    return (callEntries != null && !callEntries.isEmpty()
                            || smsEntries != null && !smsEntries.isEmpty()
                            || dataEntries != null && !dataEntries.isEmpty())
                            ? new List[]{callEntries, smsEntries, dataEntries} : new List[0];
                }

                /**
                 * Turns each call row into a BillEntryCall, in cursor order. A null cursor gives
                 * an empty list and an interrupt gives null; the cursor is closed in every case.
                 */
                private List<BillEntry> generateEntriesFromCalls(Cursor c) {
                    try {
                        List<BillEntry> billEntries = new ArrayList<BillEntry>(c == null ? 0 : c.getCount());
                        if (c != null && c.moveToFirst()) {
                            int durationIndex = c.getColumnIndex("duration");
                            int normalizedNumberIndex = c.getColumnIndex("normalized_number");
                            int displayNameIndex = c.getColumnIndex("display_name");
                            int carrierNameIndex = c.getColumnIndex("carrier_name");
                            int dateIndex = c.getColumnIndex("date");
                            int typeIndex = c.getColumnIndex("type");
                            do {
                                billEntries.add(new BillEntryCall(
                                        c.getInt(typeIndex),
                                        new Date(c.getLong(dateIndex)),
                                        c.getInt(durationIndex),
                                        c.getString(normalizedNumberIndex),
                                        c.getString(displayNameIndex),
                                        c.getString(carrierNameIndex),
                                        AddressProvider.addressFromCursor(c)
                                        )
                                );

                                if (Thread.interrupted()) {
                                    return null;
                                }
                            } while (c.moveToNext());

                        }
                        return billEntries;
                    } finally {
                        if (c != null) {
                            c.close();
                        }
                    }
                }

                /**
                 * Follows the pattern of generateEntriesFromCalls for SMS rows, without a
                 * duration.
                 */
                private List<BillEntry> generateEntriesFromSMS(Cursor c) {
                    try {
                        List<BillEntry> billEntries = new ArrayList<BillEntry>(c == null ? 0 : c.getCount());
                        if (c != null && c.moveToFirst()) {
                            int normalizedNumberIndex = c.getColumnIndex("normalized_number");
                            int displayNameIndex = c.getColumnIndex("display_name");
                            int carrierNameIndex = c.getColumnIndex("carrier_name");
                            int dateIndex = c.getColumnIndex("date");
                            int typeIndex = c.getColumnIndex("type");
                            do {
                                billEntries.add(
                                        new BillEntrySms(
                                                c.getInt(typeIndex),
                                                new Date(c.getLong(dateIndex)),
                                                c.getString(normalizedNumberIndex),
                                                c.getString(displayNameIndex),
                                                c.getString(carrierNameIndex),
                                                AddressProvider.addressFromCursor(c))
                                );

                                if (Thread.interrupted()) {
                                    return null;
                                }
                            } while (c.moveToNext());

                        }
                        return billEntries;
                    } finally {
                        if (c != null) {
                            c.close();
                        }
                    }
                }

                /**
                 * Groups mobile-byte rows into one BillEntryData per hour window, measured from
                 * the group's first row. Example: rows at 10:00 with tx 100, 10:20 with 50, 10:59
                 * with 30 and 11:05 with 10 give one entry dated 10:59 with tx 180. 11:05 is 65
                 * minutes after 10:00, so it starts the next group. The entry takes the date of
                 * the last grouped row. Address and network type come only from rows after the
                 * first, so a single-row group stays unknown with no address.
                 */
                private List<BillEntry> generateEntriesFromData(Cursor c) {
                    try {
                        List<BillEntry> billEntries = new ArrayList<BillEntry>(c == null ? 0 : c.getCount());
                        if (c != null && c.moveToFirst()) {
                            do {
                                int txIndex = c.getColumnIndex("mobile_bytes_tx");
                                int rxIndex = c.getColumnIndex("mobile_bytes_rx");
                                int networkIndex = c.getColumnIndex("network_type");
                                int dateIndex = c.getColumnIndex("date");
                                long tx = MiscUtils.unboxLong(c.getLong(txIndex));
                                long rx = MiscUtils.unboxLong(c.getLong(rxIndex));
                                long date = c.getLong(dateIndex);
                                long lastDate = date;
                                String network = Constants.unknownLabel;
                                Address address = null;
                                // The inner loop leaves the cursor either on the first row outside
                                // the window, which the next outer pass uses as its start, or
                                // after the last row, which ends the outer loop.
                                while (c.moveToNext()) {
                                    long nextDate = c.getLong(dateIndex);
                                    if ((nextDate - date) < DateUtils.HOUR_IN_MILLIS) {
                                        lastDate = nextDate;
                                        tx += MiscUtils.unboxLong(c.getLong(txIndex));
                                        rx += MiscUtils.unboxLong(c.getLong(rxIndex));
                                        if (address == null) {
                                            address = AddressProvider.addressFromCursor(c);
                                        }
                                        /* Once any bytes have been counted, or while the network type is still unknown,
                                        * the network type of the current record is taken. */
                                        if (rx != 0 || tx != 0 || network.equalsIgnoreCase(Constants.unknownLabel)) {
                                            /** Using recorded network type. */
                                            network = c.getString(networkIndex);
                                            if (network == null) {
                                                network = Constants.unknownLabel;
                                            }
                                        }
                                    } else {
                                        break;
                                    }
                                }

                                billEntries.add(new BillEntryData(new Date(lastDate), tx, rx, network, address));

                                if (Thread.interrupted()) {
                                    return null;
                                }
                            } while (!c.isAfterLast());
                        }
                        return billEntries;
                    } finally {
                        if (c != null) {
                            c.close();
                        }
                    }

                }
            }

        /**
         * BlockingQueue for the query pool that stores nothing itself. Each QueryEntriesTask's
         * worker field is the slot, and offer fills the slot of the task set by Loader. poll
         * returns workers in the order of the live or placeholder LoadModelsTask list, so queries
         * for earlier, listened ids run first. Every method takes tasksQueueingLock, and
         * newTaskCondition wakes a waiting thread on offer.
         */
        static class WorkQueue extends AbstractQueue<Runnable> implements BlockingQueue<Runnable> {
            private final Condition newTaskCondition = TariffData.tasksQueueingLock.newCondition();
            QueryEntriesTask queryTask;

            /**
             * Before the catalogue loads, tasks are queued on the placeholder, so its list gives
             * the order.
             */
            static List<LoadModelsTask> getTasks() {
                if (TariffData.mTariffData == null)
                    return LoadPackagesTask.tempTariffData.tasks;
                else
                    return TariffData.mTariffData.tasks;
            }

            /**
             * Always accepts, so the executor never rejects. A worker still waiting in the same
             * task's slot is replaced.
             */
            @Override
            public boolean offer(Runnable o) {
                TariffData.tasksQueueingLock.lock();
                try {
                    queryTask.worker = o;
                    newTaskCondition.signal();
                } finally {
                    TariffData.tasksQueueingLock.unlock();
                }
                return true;
            }

            @Override
            public void put(Runnable o) throws InterruptedException {
                TariffData.tasksQueueingLock.lockInterruptibly();
                try {
                    queryTask.worker = o;
                    newTaskCondition.signal();
                } finally {
                    TariffData.tasksQueueingLock.unlock();
                }
            }

            @Override
            public boolean offer(Runnable o, long timeout, TimeUnit unit) throws InterruptedException {
                put(o);
                return true;
            }

            /**
             * Clears the slot that holds this runnable, for example when the executor removes a
             * queued task.
             */
            @Override
            public boolean remove(Object o) {
                if (!(o instanceof Runnable))
                    return false;
                TariffData.tasksQueueingLock.lock();
                try {
                    for (QueryEntriesTask task : QueryEntriesTask.tasks)
                        if (task.worker == o) {
                            task.worker = null;
                            return true;
                        }
                } finally {
                    TariffData.tasksQueueingLock.unlock();
                }
                return false;
            }

            /**
             * Walks the LoadModelsTasks in list order and, for each one, the query task with the
             * same id; the first waiting worker is taken out of its slot. A worker whose id has no
             * LoadModelsTask in the list is not returned.
             */
            @Override
            public Runnable poll() {
                TariffData.tasksQueueingLock.lock();
                try {
                    List<LoadModelsTask> tasks = getTasks();
                    if (tasks != null)
                        for (LoadModelsTask loadTask : tasks)
                            for (QueryEntriesTask task : QueryEntriesTask.tasks)
                                if (task.id == loadTask.id && task.worker != null) {
                                    Runnable result = task.worker;
                                    task.worker = null;
                                    return result;
                                }
                } finally {
                    TariffData.tasksQueueingLock.unlock();
                }
                return null;
            }

            /**
             * Waits on newTaskCondition, which releases the lock while waiting; the poll inside
             * locks again, which the reentrant lock allows. On an interrupt below API 14, the
             * signal is passed on, so another waiting thread is not left asleep.
             */
            @Override
            public Runnable take() throws InterruptedException {
                TariffData.tasksQueueingLock.lockInterruptibly();
                try {
                    //noinspection InfiniteLoopStatement
                    while (true) {
                        Runnable result = poll();
                        if (result != null)
                            return result;
                        try {
                            newTaskCondition.await();
                        } catch (InterruptedException ex) {
                            if (Build.VERSION.SDK_INT < 14)
                                newTaskCondition.signal();
                            throw ex;
                        }
                    }
                } finally {
                    TariffData.tasksQueueingLock.unlock();
                }
            }

            /**
             * Timed version used for keep-alive. awaitNanos returns the time left, and once it is
             * used up null is returned, letting an idle core thread exit, since core timeout is
             * allowed.
             */
            @Override
            public Runnable poll(long timeout, TimeUnit unit) throws InterruptedException {
                timeout = unit.toNanos(timeout);
                TariffData.tasksQueueingLock.lockInterruptibly();
                try {
                    //noinspection InfiniteLoopStatement
                    while (true) {
                        Runnable result = poll();
                        if (result != null)
                            return result;
                        if (timeout <= 0)
                            return null;
                        try {
                            timeout = newTaskCondition.awaitNanos(timeout);
                        } catch (InterruptedException ex) {
                            if (Build.VERSION.SDK_INT < 14)
                                newTaskCondition.signal();
                            throw ex;
                        }
                    }
                } finally {
                    TariffData.tasksQueueingLock.unlock();
                }
            }

            @Override
            public int drainTo(Collection<? super Runnable> c) {
                return drainTo(c, Integer.MAX_VALUE);
            }

            /**
             * Moves up to maxElements waiting workers into c, in poll order; draining into the
             * queue itself is refused, as the BlockingQueue contract requires.
             * ThreadPoolExecutor.shutdownNow uses this to collect unstarted work.
             */
            @Override
            public int drainTo(Collection<? super Runnable> c, int maxElements) {
                if (c == this)
                    throw new IllegalArgumentException();
                if (maxElements <= 0)
                    return 0;
                int result = 0;
                TariffData.tasksQueueingLock.lock();
                try {
                    List<LoadModelsTask> tasks = getTasks();
                    if (tasks != null)
                        for (LoadModelsTask loadTask : tasks)
                            for (QueryEntriesTask task : QueryEntriesTask.tasks)
                                if (task.id == loadTask.id && task.worker != null) {
                                    c.add(task.worker);
                                    task.worker = null; // only the worker is taken, the task itself stays in the list
                                    if (++result >= maxElements)
                                        return result;
                                }
                } finally {
                    TariffData.tasksQueueingLock.unlock();
                }
                return result;
            }

            /**
             * Forgets every waiting worker without running it.
             */
            @Override
            public void clear() {
                TariffData.tasksQueueingLock.lock();
                try {
                    for (QueryEntriesTask task : QueryEntriesTask.tasks)
                        task.worker = null;
                } finally {
                    TariffData.tasksQueueingLock.unlock();
                }
            }

            @Override
            public Runnable peek() {
                TariffData.tasksQueueingLock.lock();
                try {
                    List<LoadModelsTask> tasks = getTasks();
                    if (tasks != null)
                        for (LoadModelsTask loadTask : tasks)
                            for (QueryEntriesTask task : QueryEntriesTask.tasks)
                                if (task.id == loadTask.id && task.worker != null)
                                    return task.worker;
                } finally {
                    TariffData.tasksQueueingLock.unlock();
                }
                return null;
            }

            @Override
            public boolean contains(Object o) {
                if (!(o instanceof Runnable))
                    return false;
                TariffData.tasksQueueingLock.lock();
                try {
                    for (QueryEntriesTask task : QueryEntriesTask.tasks)
                        if (task.worker == o)
                            return true;
                } finally {
                    TariffData.tasksQueueingLock.unlock();
                }
                return false;
            }

            /**
             * isEmpty, size and contains look at every query task, whether or not a LoadModelsTask
             * with its id is listed, so they may count workers that poll cannot return.
             */
            @Override
            public boolean isEmpty() {
                TariffData.tasksQueueingLock.lock();
                try {
                    for (QueryEntriesTask task : QueryEntriesTask.tasks)
                        if (task.worker != null)
                            return false;
                    return true;
                } finally {
                    TariffData.tasksQueueingLock.unlock();
                }
            }

            @Override
            public int size() {
                int result = 0;
                TariffData.tasksQueueingLock.lock();
                try {
                    for (QueryEntriesTask task : QueryEntriesTask.tasks)
                        if (task.worker != null)
                            ++result;
                } finally {
                    TariffData.tasksQueueingLock.unlock();
                }
                return result;
            }

            /**
             * No capacity bound; there is one slot per query task.
             */
            @Override
            public int remainingCapacity() {
                return Integer.MAX_VALUE;
            }

            @Override
            public Object[] toArray() {
                return toArrayList().toArray();
            }

            @Override
            public <T> T[] toArray(T[] a) {
                return toArrayList().toArray(a);
            }

            /**
             * Snapshot in poll order, taken under the lock.
             */
            private ArrayList<Runnable> toArrayList() {
                ArrayList<Runnable> result = new ArrayList<>();
                TariffData.tasksQueueingLock.lock();
                try {
                    List<LoadModelsTask> tasks = getTasks();
                    if (tasks != null)
                        for (LoadModelsTask loadTask : tasks)
                            for (QueryEntriesTask task : QueryEntriesTask.tasks)
                                if (task.id == loadTask.id && task.worker != null)
                                    result.add(task.worker);
                } finally {
                    TariffData.tasksQueueingLock.unlock();
                }
                return result;
            }

            @Override
            public Iterator<Runnable> iterator() {
                return new QueryEntriesTask.WorkQueue.Itr();
            }

            /**
             * Iterator in poll order. It fetches the next worker in advance, and next fails with
             * ConcurrentModificationException once the live catalogue has been replaced.
             */
            static class Itr implements Iterator<Runnable> {
                    private Iterator<LoadModelsTask> modelsTasksIterator;
                    private QueryEntriesTask nextQueryTask;
                    private Runnable nextWorker;
                    private QueryEntriesTask curQueryTask;
                    private Runnable curWorker;
                    private TariffData tariffData;

                    /**
                     * Positions itself on the first LoadModelsTask whose query has a worker,
                     * keeping the list iterator so it can resume from there.
                     */
                    public Itr() {
                        TariffData.tasksQueueingLock.lock();
                        try {
                            List<LoadModelsTask> tasks = QueryEntriesTask.WorkQueue.getTasks();
                            if (tasks != null) {
                                Iterator<LoadModelsTask> tasksIterator = tasks.iterator();
                                while (tasksIterator.hasNext()) {
                                    LoadModelsTask task = tasksIterator.next();
                                    for (QueryEntriesTask queryTask : QueryEntriesTask.tasks) {
                                        if (queryTask.id == task.id && queryTask.worker != null) {
                                            tariffData = TariffData.mTariffData;
                                            // iteration continues after the task found here
                                            modelsTasksIterator = tasksIterator;
                                            nextQueryTask = queryTask;
                                            nextWorker = queryTask.worker;
                                            return;
                                        }
                                    }
                                }
                            }

                        } finally {
                            TariffData.tasksQueueingLock.unlock();
                        }
                    }

                    @Override
                    public boolean hasNext() {
                        return nextQueryTask != null;
                    }

                    /**
                     * Returns the worker fetched in advance and looks for the next one among later
                     * LoadModelsTasks. The cursor never steps back, so workers added to earlier
                     * tasks after creation are not seen.
                     */
                    @Override
                    public Runnable next() {
                        if (nextQueryTask == null) {
                            throw new NoSuchElementException();
                        }
                        TariffData.tasksQueueingLock.lock();
                        try {
                            if (tariffData != TariffData.mTariffData) {
                                throw new ConcurrentModificationException();
                            }
                            while (modelsTasksIterator.hasNext()) {
                                LoadModelsTask task = modelsTasksIterator.next();
                                for (QueryEntriesTask queryTask : QueryEntriesTask.tasks) {
                                    if (queryTask.id == task.id && queryTask.worker != null) {
                                        setNextTask(queryTask);
                                        return curWorker;
                                    }
                                }
                            }
                        } finally {
                            TariffData.tasksQueueingLock.unlock();
                        }
                        setNextTask(null);
                        return curWorker;
                    }

                    /**
                     * Moves the fetched pair into the current fields used by remove; with null,
                     * the iteration ends and its references are dropped.
                     */
                    private void setNextTask(QueryEntriesTask task) {
                        curQueryTask = nextQueryTask;
                        curWorker = nextWorker;
                        if (task != null) {
                            nextQueryTask = task;
                            nextWorker = nextQueryTask.worker;
                        } else {
                            modelsTasksIterator = null;
                            tariffData = null;
                            nextQueryTask = null;
                            nextWorker = null;
                        }
                    }

                    /**
                     * Clears the slot only if it still holds the returned worker, so a newer
                     * worker offered in the meantime is kept.
                     */
                    @Override
                    public void remove() {
                        if (curQueryTask == null) {
                            throw new IllegalStateException();
                        }
                        TariffData.tasksQueueingLock.lock();
                        try {
                            if (tariffData != TariffData.mTariffData) {
                                throw new ConcurrentModificationException();
                            }
                            if (curQueryTask.worker == curWorker) {
                                curQueryTask.worker = null;
                            }
                        } finally {
                            TariffData.tasksQueueingLock.unlock();
                        }
                        curWorker = null;
                        curQueryTask = null;
                    }

                }
        }
    }

    /**
     * BlockingQueue for the models pool, using WorkQueue's slot design over the Task.worker
     * fields. poll walks the live catalogue's LoadModelsTasks and then the update's, each Task
     * list in order. Packages moved forward for listeners are therefore computed first, and live
     * models before update models.
     */
    static class LoadModelsWorkQueue extends AbstractQueue<Runnable> implements BlockingQueue<Runnable> {
        private final Condition newTaskCondition = TariffData.tasksQueueingLock.newCondition();

        LoadModelsTask.Task modelTask;

        /**
         * Null before the first catalogue loads, so placeholder Tasks are never handed out.
         */
        static TariffData[] getPackagesList() {
            return (TariffData.mTariffData == null ? null : (TariffData.mTariffDataUpdate == null ? new TariffData[]{TariffData.mTariffData} :
                    new TariffData[]{TariffData.mTariffData, TariffData.mTariffDataUpdate}));
        }

        /**
         * Stores the runnable in the Task set by Task.Loader's constructor and wakes one waiting
         * thread; it always accepts.
         */
        @Override
        public boolean offer(Runnable runnable) {
            TariffData.tasksQueueingLock.lock();
            try {
                modelTask.worker = runnable;
                newTaskCondition.signal();
            } finally {
                TariffData.tasksQueueingLock.unlock();
            }
            return true;
        }

        @Override
        public void put(Runnable runnable) throws InterruptedException {
            TariffData.tasksQueueingLock.lockInterruptibly();
            try {
                modelTask.worker = runnable;
                newTaskCondition.signal();
            } finally {
                TariffData.tasksQueueingLock.unlock();
            }
        }

        @Override
        public boolean offer(Runnable runnable, long timeout, TimeUnit unit) throws InterruptedException {
            put(runnable); // the queue is unbounded, so this never waits.
            return true;
        }

        /**
         * Blocks until some Task has a worker, releasing the lock while waiting; interrupts are
         * handled as in WorkQueue.take.
         */
        @Override
        public Runnable take() throws InterruptedException {
            TariffData.tasksQueueingLock.lockInterruptibly();
            try {
                while (true) {
                    Runnable modelLoadTask = poll();
                    if (modelLoadTask != null) return modelLoadTask;
                    try {
                        newTaskCondition.await();
                    } catch (InterruptedException e) {
                        // propagate notification before throwing the exception
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) newTaskCondition.signal();
                        throw e;
                    }
                }
            } finally {
                TariffData.tasksQueueingLock.unlock();
            }
        }

        /**
         * Returns the first waiting worker in catalogue, task and Task order, and clears its slot
         * so no other thread takes it.
         */
        @Override
        public Runnable poll() {
            TariffData.tasksQueueingLock.lock();
            try {
                TariffData[] packagesList = getPackagesList();
                if (packagesList != null)
                    for (TariffData usageData : packagesList) {
                        for (LoadModelsTask task : usageData.tasks)
                            for (LoadModelsTask.Task subTask : task.tasks) {
                                if (subTask.worker == null) continue;
                                Runnable worker = subTask.worker;
                                subTask.worker = null;
                                return worker;
                            }
                    }
                return null;
            } finally {
                TariffData.tasksQueueingLock.unlock();
            }
        }

        /**
         * Keep-alive wait; null after the timeout lets an idle thread end.
         */
        @Override
        public Runnable poll(long timeout, TimeUnit unit) throws InterruptedException {
            long nanos = unit.toNanos(timeout);
            TariffData.tasksQueueingLock.lockInterruptibly();
            try {
                while (true) {
                    Runnable modelLoadTask = poll();
                    if (modelLoadTask != null) return modelLoadTask;
                    if (nanos <= 0) return null;
                    try {
                        nanos = newTaskCondition.awaitNanos(nanos);
                    } catch (InterruptedException e) {
                        // propagate notification before throwing the exception
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) newTaskCondition.signal();
                        throw e;
                    }
                }
            } finally {
                TariffData.tasksQueueingLock.unlock();
            }
        }

        /**
         * Clears the slot that holds this exact runnable.
         */
        @Override
        public boolean remove(Object object) {
            if (!(object instanceof Runnable)) return false;
            TariffData.tasksQueueingLock.lock();
            try {
                TariffData[] packagesList = getPackagesList();
                if (packagesList != null)
                    for (TariffData usageData : packagesList) {
                        for (LoadModelsTask task : usageData.tasks)
                            for (LoadModelsTask.Task subTask : task.tasks) {
                                if (subTask.worker != object) continue;
                                subTask.worker = null;
                                return true;
                            }
                    }
                return false;
            } finally {
                TariffData.tasksQueueingLock.unlock();
            }
        }

        @Override
        public boolean contains(Object object) {
            if (!(object instanceof Runnable)) return false;
            TariffData.tasksQueueingLock.lock();
            try {
                TariffData[] packagesList = getPackagesList();
                if (packagesList != null)
                    for (TariffData usageData : packagesList) {
                        for (LoadModelsTask task : usageData.tasks)
                            for (LoadModelsTask.Task subTask : task.tasks) {
                                if (subTask.worker != object) continue;
                                return true;
                            }
                    }
                return false;
            } finally {
                TariffData.tasksQueueingLock.unlock();
            }
        }

        @Override
        public Runnable peek() {
            TariffData.tasksQueueingLock.lock();
            try {
                TariffData[] packagesList = getPackagesList();
                if (packagesList != null)
                    for (TariffData usageData : packagesList) {
                        for (LoadModelsTask task : usageData.tasks)
                            for (LoadModelsTask.Task subTask : task.tasks) {
                                if (subTask.worker == null) continue;
                                return subTask.worker;
                            }
                    }
                return null;
            } finally {
                TariffData.tasksQueueingLock.unlock();
            }
        }

        @Override
        public int drainTo(Collection<? super Runnable> collection) {
            return drainTo(collection, Integer.MAX_VALUE);
        }

        /**
         * Collects waiting workers in poll order; shutdownNow of the models pool gathers pending
         * work through this.
         */
        @Override
        public int drainTo(Collection<? super Runnable> collection, int maxElements) {
            if (collection == this) throw new IllegalArgumentException();
            if (maxElements <= 0) return 0;
            TariffData.tasksQueueingLock.lock();
            try {
                int n = 0;
                TariffData[] packagesList = getPackagesList();
                if (packagesList != null)
                    for (TariffData usageData : packagesList)
                        for (LoadModelsTask task : usageData.tasks)
                            for (LoadModelsTask.Task subTask : task.tasks) {
                                if (subTask.worker == null) continue;
                                collection.add(subTask.worker);
                                subTask.worker = null;
                                if (++n >= maxElements) return n;
                            }
                return n;
            } finally {
                TariffData.tasksQueueingLock.unlock();
            }
        }

        /**
         * Drops every waiting worker on both catalogues.
         */
        @Override
        public void clear() {
            TariffData.tasksQueueingLock.lock();
            try {
                TariffData[] packagesList = getPackagesList();
                if (packagesList != null)
                    for (TariffData usageData : packagesList)
                        for (LoadModelsTask task : usageData.tasks)
                            for (LoadModelsTask.Task subTask : task.tasks) {
                                subTask.worker = null;
                            }
            } finally {
                TariffData.tasksQueueingLock.unlock();
            }
        }

        /**
         * Counts all waiting workers on the live and update catalogues.
         */
        @Override
        public int size() {
            int size = 0;
            TariffData.tasksQueueingLock.lock();
            try {
                TariffData[] packagesList = getPackagesList();
                if (packagesList != null)
                    for (TariffData usageData : packagesList)
                        for (LoadModelsTask task : usageData.tasks)
                            for (LoadModelsTask.Task subTask : task.tasks) {
                                if (subTask.worker == null) continue;
                                ++size;
                            }
            } finally {
                TariffData.tasksQueueingLock.unlock();
            }
            return size;
        }

        @Override
        public int remainingCapacity() {
            return Integer.MAX_VALUE;
        }


        @Override
        public Object[] toArray() {
            return toArrayList().toArray();
        }

        @Override
        public <T> T[] toArray(T[] array) {
            return toArrayList().toArray(array);
        }

        private ArrayList<Runnable> toArrayList() {
            ArrayList<Runnable> workers = new ArrayList<>();
            TariffData.tasksQueueingLock.lock();
            try {
                TariffData[] packagesList = getPackagesList();
                if (packagesList != null)
                    for (TariffData usageData : packagesList)
                        for (LoadModelsTask task : usageData.tasks)
                            for (LoadModelsTask.Task subTask : task.tasks)
                                if (subTask.worker != null) workers.add(subTask.worker);
            } finally {
                TariffData.tasksQueueingLock.unlock();
            }
            return workers;
        }

        @Override
        public Iterator<Runnable> iterator() {
            return new LoadModelsWorkQueue.Itr();
        }

        /**
         * Iterator over waiting workers in poll order. It fetches one worker in advance. When the
         * catalogue it was walking has been replaced, next restarts from the live catalogue
         * instead of failing.
         */
        static class Itr implements Iterator<Runnable> {
            private LoadModelsTask.Task curTask;
            private Runnable curWorker;
            private LoadModelsTask.Task nextTask;
            private Runnable nextWorker;
            private Iterator<LoadModelsTask.Task> tasksIterator;
            private Iterator<LoadModelsTask> modelsTasksIterator;
            private TariffData tariffData;

            /**
             * Finds the first Task with a worker, trying the live catalogue and then the update,
             * and keeps both list iterators to continue from there.
             */
            public Itr() {
                TariffData.tasksQueueingLock.lock();
                try {
                    TariffData[] packagesList = LoadModelsWorkQueue.getPackagesList();
                    if (packagesList != null) {
                        for (TariffData pack : packagesList) {
                            Iterator<LoadModelsTask> packModelsTasksIterator = pack.tasks.iterator();
                            l:
                            while (packModelsTasksIterator.hasNext()) {
                                Iterator<LoadModelsTask.Task> packTasksIterator = packModelsTasksIterator.next().tasks.iterator();
                                while (packTasksIterator.hasNext()) {
                                    LoadModelsTask.Task item = packTasksIterator.next();
                                    if (item.worker != null) {
                                        tariffData = pack;
                                        modelsTasksIterator = packModelsTasksIterator;
                                        tasksIterator = packTasksIterator;
                                        nextTask = item;
                                        nextWorker = item.worker;
                                        break l;
                                    }
                                }
                            }
                            if (tariffData != null) {
                                break;
                            }
                        }
                    }
                } finally {
                    TariffData.tasksQueueingLock.unlock();
                }
            }

            @Override
            public boolean hasNext() {
                return nextTask != null;
            }

            /**
             * Returns the worker fetched in advance and finds the next one. It moves from the Task
             * list to the following LoadModelsTask, and then from the live catalogue to the update
             * catalogue.
             */
            @Override
            public Runnable next() {
                if (nextTask == null) {
                    throw new NoSuchElementException();
                }
                TariffData.tasksQueueingLock.lock();
                try {
                    // After a swap, the catalogue being walked is neither live nor update. Walking
                    // then restarts at the live catalogue, or at the update catalogue if the live
                    // one has no tasks.
                    if (tariffData != TariffData.mTariffData && tariffData != TariffData.mTariffDataUpdate) {
                        tariffData = TariffData.mTariffData;
                        modelsTasksIterator = tariffData.tasks.iterator();
                        if (!modelsTasksIterator.hasNext()) {
                            tariffData = TariffData.mTariffDataUpdate;
                            modelsTasksIterator = tariffData.tasks.iterator();
                        }
                        if (!modelsTasksIterator.hasNext()) {
                            setNextTask(null);
                            return curWorker;
                        } else {
                            tasksIterator = modelsTasksIterator.next().tasks.iterator();
                        }
                    }
                    while (true) {
                        while (tasksIterator.hasNext()) {
                            LoadModelsTask.Task item = tasksIterator.next();
                            if (item.worker != null) {
                                setNextTask(item);
                                return curWorker;
                            }
                        }
                        if (modelsTasksIterator.hasNext()) {
                            tasksIterator = modelsTasksIterator.next().tasks.iterator();
                        } else {
                            if (tariffData == TariffData.mTariffData && TariffData.mTariffDataUpdate != null) {
                                //продолжить обновление
                                tariffData = TariffData.mTariffDataUpdate;
                                modelsTasksIterator = tariffData.tasks.iterator();
                                if (!modelsTasksIterator.hasNext()) {
                                    setNextTask(null);
                                    return curWorker;
                                } else {
                                    tasksIterator = modelsTasksIterator.next().tasks.iterator();
                                }
                            } else {
                                //nothing to do
                                setNextTask(null);
                                return curWorker;
                            }
                        }
                    } // while(true)
                } finally {
                    TariffData.tasksQueueingLock.unlock();
                }
            }

            /**
             * Moves the fetched pair into the current fields used by remove; with null, the
             * iteration ends.
             */
            private void setNextTask(LoadModelsTask.Task item) {
                curTask = nextTask;
                curWorker = nextWorker;
                if (item != null) {
                    nextTask = item;
                    nextWorker = item.worker;
                } else {
                    tariffData = null;
                    modelsTasksIterator = null;
                    tasksIterator = null;
                    nextTask = null;
                    nextWorker = null;
                }
            }

            /**
             * Only the most recent next() result can be removed, and only once.
             */
            @Override
            public void remove() {
                if (curTask == null) {
                    throw new IllegalStateException();
                }
                TariffData.tasksQueueingLock.lock();
                try {
                    //Clear the worker only if it has not been replaced meanwhile
                    if (curTask.worker == curWorker) {
                        curTask.worker = null;
                    }
                } finally {
                    TariffData.tasksQueueingLock.unlock();
                }
                curTask = null;
                curWorker = null;
            }
        }
    }

    /**
     * All model computation for one id on one catalogue: the range, one Task per package (or one
     * for the selected plan), the task-level listeners, and tasksExecutionNum. tasksExecutionNum
     * counts the Tasks that produced a first result, and is reset when it reaches tasks.size() and
     * the models are saved.
     */
    static class LoadModelsTask {
        final TariffData tariffData;
        public final int id;
        public final Set<OnModelsLoadListener> listeners;
        public List<Task> tasks;
        public long minDate, maxDate;
        public int tasksExecutionNum;
        public ModelsReadingTask modelsReadTask;
        public ModelsWritingTask modelsWriteTask;

        /**
         * Period ids get one Task per package, carrying the package's index in the list. Ids 100
         * and 101 get one Task, with index 0, for the package whose name equals selectedPlanName,
         * or no Task when none matches.
         */
        public LoadModelsTask(TariffData tariffData, int taskId) {
            this.tariffData = tariffData;
            id = taskId;
            tasks = new LinkedList<>();
            if (!TariffData.isSubscribedModelTaskId(taskId) && !TariffData.isSuggestedModelTaskId(taskId)) {
                //Regular task, consists of the loading package models tasks
                ListIterator<TariffPackage> itemsIterator = tariffData.packages.listIterator();
                while (itemsIterator.hasNext()) {
                    tasks.add(new Task(this, itemsIterator.nextIndex(), itemsIterator.next()));
                }
            } else {
                //Current total bill model task, consists of the only currently selected item model task
                ListIterator<TariffPackage> itemsIterator = tariffData.packages.listIterator();
                while (itemsIterator.hasNext()) {
                    TariffPackage pack = (TariffPackage) itemsIterator.next();
                    if (pack.getName().equals(TariffData.selectedPlanName)) {
                        tasks.add(new Task(this, 0, pack));
                        break;
                    }
                }
            }
            listeners = new LinkedHashSet<>();
        }

        public void setDateRange(long minDate, long maxDate) {
            this.minDate = minDate;
            this.maxDate = maxDate;
        }

        /**
         * Starts computing only when the entries for the range are already cached. Otherwise the
         * query's Loader calls execute with the entries when it finishes.
         */
        public void execute(Context context) {
            List<BillEntry>[] entries = QueryEntriesTask.query(context, id, minDate, maxDate);
            if (entries != null) {
                execute(context, entries);
            }
        }

        /**
         * Reads saved models when the flag and range match. Otherwise one Task.Loader is created
         * per Task, and each submits itself to the models pool.
         */
        public void execute(Context context, List<BillEntry>[] entries) {
            //Check if it can be loaded from disk
            if (shouldLoadFromDisk(context)) {
                ModelsReadingTask modelsReadTask = new ModelsReadingTask(this, context, id);
                modelsReadTask.executeTask(null);
            } else {
                for (Task task: tasks) {
                    new Task.Loader(Objects.requireNonNull(task), context, entries);
                }
            }
        }

        /**
         * Example: for id 0 with range 1000 to 2000, the stored string must be exactly 1000,2000.
         * A shifted billing cycle changes the range and forces a recompute.
         */
        private boolean shouldLoadFromDisk(Context context) {
            SharedPreferences preferences = TariffData.getPreferences(context);
            //Was stored
            return preferences.getBoolean("billing_months_" + id, false) &&
                //And it's for this period only
                (String.format("%s,%s", minDate, maxDate)).equals(preferences.getString("start_end_peroid_" + id, null));
        }

        /** Force reloading models tasks
         * @param context context used to start the loaders.
         * @param entries array of entries to load models for.
         */
        public void reload(Context context, List<BillEntry>[] entries) {
            // Clears each Task's result so onPostExecute counts the new result as a first one,
            // starts a new Loader, and only then cancels the old one with an interrupt.
            TariffData.tasksQueueingLock.lock();
            try {
                for (Task task: tasks) {
                    Task.Loader loader = task.loader;
                    task.result = null;
                    task.loader = null;
                    task.worker = null;
                    new Task.Loader(Objects.requireNonNull(task), context, entries);
                    if (loader != null) {
                        loader.cancel(true);
                    }
                }
            } finally {
                TariffData.tasksQueueingLock.unlock();
            }
        }

        /**
         * Passes all Tasks to ModelsWritingTask for this id once each has a first result.
         */
        final void allTasksLoaded(Context context, int taskId) {
            ModelsWritingTask task = new ModelsWritingTask(this, context, taskId);
            task.executeTask(tasks);
        }

        /**
         * Interrupts running Loaders and the read and write tasks, but keeps the results and the
         * Task order; the counter restarts at 0 for the next run.
         */
        public void cancel() {
            TariffData.tasksQueueingLock.lock();
            try {
                for (Task task: tasks) {
                    if (task.loader != null) {
                        task.loader.cancel(true);
                    }
                }
                if (modelsReadTask != null) {
                    modelsReadTask.cancel(true);
                }
                if (modelsWriteTask != null) {
                    modelsWriteTask.cancel(true);
                }
                tasksExecutionNum = 0;
            } finally {
                TariffData.tasksQueueingLock.unlock();
            }
        }

        /**
         * Does what cancel does, and also drops the results, loaders, waiting workers and the read
         * and write task references, so nothing from the old range is kept.
         */
        public void clear() {
            TariffData.tasksQueueingLock.lock();
            try {
                for (Task task: tasks) {
                    if (task.loader != null) {
                        task.loader.cancel(true);
                    }
                    task.loader = null;
                    task.worker = null;
                    task.result = null;
                }
                if (modelsReadTask != null) {
                    modelsReadTask.cancel(true);
                    modelsReadTask = null;
                }
                if (modelsWriteTask != null) {
                    modelsWriteTask.cancel(true);
                    modelsWriteTask = null;
                }
                tasksExecutionNum = 0;
            } finally {
                TariffData.tasksQueueingLock.unlock();
            }
        }

        /**
         * With a package name, adds the listeners to the Task of that name and moves that Task
         * before the first Task without listeners; returns false when no Task has that name.
         * Example: [P1 listened, P2, P3] with listeners for P3 becomes [P1, P3, P2]. Without a
         * name, the listeners go on the task itself.
         */
        public boolean addListeners(String packageName, Set<OnModelsLoadListener> listeners) {
            if (packageName != null) {
                int firstCharged = -1;
                ListIterator<Task> taskItemsIterator = tasks.listIterator();
                while (taskItemsIterator.hasNext()) {
                    int nextIndex = taskItemsIterator.nextIndex();
                    Task item = taskItemsIterator.next();
                    if (firstCharged < 0 && item.listeners.isEmpty()) {
                        firstCharged = nextIndex;
                    }
                    if (packageName.equals(item.name)) {
                        boolean added = item.listeners.addAll(listeners);
                        //Move the package models loading ahead of the first package without listeners
                        if (firstCharged >= 0 && firstCharged < nextIndex) {
                            TariffData.tasksQueueingLock.lock();
                            try {
                                taskItemsIterator.remove();
                                tasks.add(firstCharged, item);
                            } finally {
                                TariffData.tasksQueueingLock.unlock();
                            }
                        }
                        return added;
                    }
                }
                return false;
            } else {
                return this.listeners.addAll(listeners);
            }
        }

        /**
         * Removes the listener from the named Task, or from the task itself. A Task that lost the
         * listener is moved behind the following Tasks still in use (listened, or the selected
         * plan) and before the first idle one. It is then offered to the details cache unless its
         * details are known to be empty. Example: with [P1 having L, P2 listened, P3 idle],
         * removing L gives [P2, P1, P3].
         */
        public boolean removeListener(String packageName, OnModelsLoadListener listener) {
            if (packageName != null) {
                ListIterator<Task> taskItemsIterator = tasks.listIterator();
                while (taskItemsIterator.hasNext()) {
                    Task item = taskItemsIterator.next();
                    if (packageName.equals(item.name)) {
                        boolean removed = item.listeners.remove(listener);
                        if (removed) {
                            //Move the package below the following packages that are still in use
                            if (taskItemsIterator.hasNext()) {
                                TariffData.tasksQueueingLock.lock();
                                try {
                                    taskItemsIterator.remove();
                                    boolean added = false;
                                    while (taskItemsIterator.hasNext()) {
                                        Task followingItem = taskItemsIterator.next();
                                        if (followingItem.listeners.isEmpty() && (followingItem.name == null || !followingItem.name.equals(TariffData.selectedPlanName))) {
                                            taskItemsIterator.previous();
                                            taskItemsIterator.add(item);
                                            added = true;
                                            break;
                                        }
                                    }
                                    if (!added) {
                                        taskItemsIterator.add(item);
                                    }
                                } finally {
                                    TariffData.tasksQueueingLock.unlock();
                                }
                            }
                            //Keep the item in the details holding cache unless its details list is known to be empty
                            if (item.result == null || item.result.billDetails == null || item.result.billDetails.size() > 0) {
                                tariffData.detailsHoldingTasksCache.add(item);
                                tariffData.trimDetailsHoldingCache();
                            }
                        }
                        return removed;
                    }
                }
                return false;
            } else {
                return listeners.remove(listener);
            }
        }

        /**
         * True when the task or any of its Tasks has a listener.
         */
        public boolean hasListeners() {
            if(listeners.isEmpty()) {
                for (Task task : tasks) {
                    if (!task.listeners.isEmpty())
                        return true;
                }
            }else{
                return true;
            }
            return false;
        }

        /**
         * One package's model within its LoadModelsTask. It holds the package, the result (whose
         * bill details may be dropped to save memory), this plan's listeners, the worker slot read
         * by LoadModelsWorkQueue, and the running Loader.
         */
        static class Task {

            final LoadModelsTask modelsTask;
            @Expose
            public final String name;
            public final Set<OnModelsLoadListener> listeners;
            @Expose
            public PlansComparisonAdapter.Model result;
            public AbstractPackage tariffPackage;
            public final int index;
            Runnable worker;
            Loader loader;

            /**
             * index is the package's position in the catalogue list and is copied into the model.
             */
            public Task(LoadModelsTask task, int packageIndex, AbstractPackage initialPackage) {
                modelsTask = task;
                listeners = new LinkedHashSet<OnModelsLoadListener>();
                index = packageIndex;
                name = initialPackage.getName();
                tariffPackage = initialPackage;
            }

            /**
             * Placeholder Task keyed by plan name only, with no package and index -1, used before
             * the catalogue exists.
             */
            public Task(LoadModelsTask task, String packageName) {
                modelsTask = task;
                listeners = new LinkedHashSet<OnModelsLoadListener>();
                index = -1;
                name = packageName;
                tariffPackage = null;
            }

            /**
             * Computes one package's comparison model from the queried bill entries in the background, then
             * stores it on its Task and notifies listeners on the main thread.
             */
            static class Loader extends BackgroundTask<List<BillEntry>, Void, PlansComparisonAdapter.Model> {

                private final Context mContext;
                final Task mLoadTaskItem;

                /**
                 * Creates the models pool on first use, with one thread per processor and a
                 * LoadModelsWorkQueue. It sets the queue's modelTask around executeOnExecutor, so
                 * the offered runnable lands in this Task's worker slot, then clears it.
                 */
                Loader(Task loadTaskItem, Context context, List<BillEntry>[] entries) {
                    mLoadTaskItem = loadTaskItem;
                    mContext = context.getApplicationContext();
                    if (TariffData.loadModelsExecutor == null) {
                        int processorsNum = Runtime.getRuntime().availableProcessors();
                        TariffData.loadModelsExecutor = new ThreadPoolExecutor(processorsNum, processorsNum, 1, TariffData.LOADER_THREADS_KEEP_ALIVE_TIME_UNIT, new LoadModelsWorkQueue());
                        TariffData.loadModelsExecutor.allowCoreThreadTimeOut(true);
                    }
                    LoadModelsWorkQueue mwq = (LoadModelsWorkQueue)TariffData.loadModelsExecutor.getQueue(); 
                    mwq.modelTask = loadTaskItem;
                    executeOnExecutor(TariffData.loadModelsExecutor, entries);
                    mwq.modelTask = null;
                }

                @Override
                protected void onPreExecute() {
                    // Recording the loader lets cancel, clear and reload interrupt it, and lets
                    // the update swap wait for it.
                    mLoadTaskItem.loader = this;
                }

                /**
                 * Stores the model and reports it. A first result is stored whole and counted; a
                 * later one only replaces the bill details and does not notify task-level
                 * listeners again. Details are dropped at once for Tasks that are unlistened,
                 * unselected and uncached. On the live catalogue, listeners are told, and once
                 * every Task has a first result the models are saved unless the id is 101. On the
                 * update catalogue, models are saved the same way; when no update Loader is left,
                 * the update becomes live and every listener is replayed from the start.
                 */
                @Override
                protected void onPostExecute(PlansComparisonAdapter.Model result) {
                    if (result != null) {
                        mLoadTaskItem.loader = null;
                        boolean updated = mLoadTaskItem.result != null;
                        if (!updated) {
                            mLoadTaskItem.result = result;
                            mLoadTaskItem.modelsTask.tasksExecutionNum++;
                        } else {
                            mLoadTaskItem.result.billDetails = result.billDetails;
                        }
                        Log.d("PackagesUpdate", "loading "+mLoadTaskItem.modelsTask.tasksExecutionNum);

                        // Details known to be empty are not worth caching.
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
                            mLoadTaskItem.result.billDetails = null;
                            // A refresh whose details were just dropped has nothing new to report.
                            if (updated) {
                                return;
                            }
                        }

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
                                for (OnModelsLoadListener listener : mLoadTaskItem.modelsTask.listeners) {
                                    if (mLoadTaskItem.result != null) {
                                        listener.onModelLoaded(mLoadTaskItem.result);
                                    }
                                }
                            }
                            // Example: with 5 packages, the fifth first result brings the count to
                            // 5, which resets the counter and saves the models of this id.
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
                                // A Loader still set anywhere on the update catalogue means some
                                // model is still missing, so the swap waits for the last one.
                                for (Task item: task.tasks) {
                                    if (item.loader != null) {
                                        return;
                                    }
                                }
                            } //for tasks

                            TariffData.tasksQueueingLock.lock();
                            try {
                                // The swap happens under the lock, so the work queues and task
                                // lists never see a half-switched pair.
                                TariffData.mTariffData = mLoadTaskItem.modelsTask.tariffData;
                                TariffData.mTariffDataUpdate = null;
                            } finally {
                                TariffData.tasksQueueingLock.unlock();
                            }

                            // The current bill is recomputed on the new catalogue with a new
                            // range.
                            TariffData.reloadCurrentBillTaskOrRemove(mContext, true);

                            for (LoadModelsTask task: mLoadTaskItem.modelsTask.tariffData.tasks) {
                                int packagesCnt = mLoadTaskItem.modelsTask.tariffData.packages.size();
                                // When a range was queried before, this returns the stored
                                // entries, or null while a query is running; hasData is false for
                                // an empty array.
                                List<BillEntry>[] entries = QueryEntriesTask.query(mContext, task.id, task.minDate, task.maxDate);
                                boolean hasData = entries != null && entries.length > 0;
                                for (OnModelsLoadListener listener: task.listeners) {
                                    listener.onInitialized(packagesCnt);
                                    listener.onEntriesQueried(hasData);
                                }

                                for (Task item: task.tasks) {
                                    for (OnModelsLoadListener listener: task.listeners) {
                                        if (item.result != null) {
                                            listener.onModelLoaded(item.result);
                                        }
                                    }

                                    for (OnModelsLoadListener listener: item.listeners) {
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

                /**
                 * Computes one package model. The Tasks of every period id share the same package
                 * object, and calculateAndStoreBills keeps its results inside that object until
                 * reset. The block therefore synchronizes on the package, so two periods cannot
                 * mix their state. Interrupt checks after each heavy step return null, which
                 * onPostExecute ignores.
                 */
                @Override
                protected PlansComparisonAdapter.Model doInBackground(List<BillEntry>... entries) {
                    String countryCode = TelephonyUtils.getSimOrNetworkCountry(mContext);

                    AbstractPackage tariffPackage;
                    List<String> fnfList;
                    SparseArray<PlansComparisonAdapter.Model.BillDetailsGroup[]> billDetailsGrouping;
                    float totalUsageTax, totalUsageCharges, totalFixedCharges, totalFixedTax;
                    PlansComparisonAdapter.Model.BillDetailItem[] details;

                    synchronized (mLoadTaskItem.tariffPackage) {
                        mLoadTaskItem.modelsTask.tariffData.initoffersMaps(mLoadTaskItem.modelsTask.tariffData.offers);

                        // With no usage rows, the model holds fixed charges only, with no fnf list
                        // and no usage tax.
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
                            if (Thread.interrupted()) {
                                return null;
                            }
                            // The subscribed current bill applies only the subscribed offers, and
                            // every other id applies all offers. The network types saved for this
                            // id are passed along. A null package ends the run without a model.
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
                        totalFixedCharges = totalFixedTax = tariffPackage.getTotalFixedTax();
                        details = tariffPackage.getBillDetail(totalUsageTax, totalFixedTax);

                        // reset clears the state stored in the shared package, and it runs before
                        // the lock is released, so the next computation (possibly for another
                        // period) starts from an empty state.
                        tariffPackage.reset();

                    } //synchronized model mTariffPackage

                    //Clear the map if none of its entries holds any bill details
                    if (billDetailsGrouping != null) {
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

                    List<PlansComparisonAdapter.Model.TariffDetailItem[]> calculationStrings = tariffPackage.getCalculationMechanism();

                    List<SubscriptionCode> packageSubscriptionCodes = tariffPackage.getSubscriptionCodes();

                    // Months shown in the per-month label: a 92-day range divided by the 28-day
                    // MIN_MILLIS_PER_MONTH gives 3, and a 31-day range gives 1.
                    int monthsCount = (int) ((mLoadTaskItem.modelsTask.maxDate - mLoadTaskItem.modelsTask.minDate) / TariffData.MIN_MILLIS_PER_MONTH);
                    String perMonthStr = mContext.getResources().getQuantityString(R.plurals.label_package_plans_comparison_per_month, monthsCount, monthsCount);

                    // The displayed total adds usage tax, usage charges and fixed tax and
                    // truncates the sum to int: 10.4 + 250.3 + 30.9 = 291.6 is shown as 291.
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
        }
    }

    /**
     * Network type arrays keyed by task id, written by QueryEntriesTask.Loader and read by
     * Task.Loader. The map is concurrent because both run on pool threads. A missing id gives
     * null.
     */
    static class MobileDataTypeHolder {

        private Map<Integer, String[]> mDataTypeMap = new ConcurrentHashMap<>();

        public String[] getNetworkTypeArray(int networkType) {
            return mDataTypeMap.get(networkType);
        }

        public void saveNetworkTypeArray(int networkType, String[] types) {
            mDataTypeMap.put(networkType, types);
        }
    }

    /**
     * Used to handle changes in the preferences used by {@link MobileDataHandler}.
     * If mobile data usage is flagged as absent, a mobile data usage value is stored and
     * {@link MobileDataHandler#willAffectBill(Context)} returns true, the current calculations
     * are invalidated and recalculations are initiated.
     * If {@link MobileDataHandler#willAffectBill(Context)} returns false in that case, the function
     * simply calls {@link MobileDataHandler#updateDataInDb(Context)}.
     */
    static class NoDataSharePrefsChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {
        private static NoDataSharePrefsChangeListener instance;
        private final Context context;

        static void register(Context context) {
            if (instance == null) {
                instance = new NoDataSharePrefsChangeListener(context);
                MobileDataHandler.getPreferences(context).registerOnSharedPreferenceChangeListener(instance);
            }
        }

        static void unregister(Context context) {
            if (instance != null) {
                MobileDataHandler.getPreferences(context).unregisterOnSharedPreferenceChangeListener(instance);
                instance = null;
            }
        }

        private NoDataSharePrefsChangeListener(Context context) {
            this.context = context.getApplicationContext();
        }

        /**
         * Runs on any change in the handler's preferences. The bill is affected only when no-usage
         * is flagged and a usage value exists. The rebuild restarts everything: the caches are
         * dropped, saved models are marked stale, and loadModels for id 0 without a listener
         * starts loading again from scratch.
         */
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            boolean mobileDataSet = sharedPreferences.getBoolean("no_mobile_data_usage", false);
            boolean newValueSet = sharedPreferences.contains("mobile_data_usage");
            if (mobileDataSet && newValueSet) {
                if (MobileDataHandler.willAffectBill(context)) {
                    TariffData.shutdownAndClearCaches(context);
                    TariffData.savedBillsObsoleted(context);
                    TariffData.loadModels(context, 0, null);
                } else {
                    MobileDataHandler.updateDataInDb(context);
                }
            }
        }
    }

    /**
     * Used to handle changes in {@link TariffData#getPreferences(Context) preferences},
     * in particular, selected plan name.
     * Idle tasks of the previously selected plan are moved to the details holding cache,
     * and the task of the newly selected plan is moved to the first position without listeners.
     */
    static class PreferencesChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {
        private static PreferencesChangeListener instance;
        private final Context context;

        /**
         * Registers once and reads the current selection; selectedPlanName is tracked only while
         * this listener is registered.
         */
        static void register(Context context) {
            if (instance == null) {
                instance = new PreferencesChangeListener(context);
                SharedPreferences preferences = TariffData.getPreferences(context);
                preferences.registerOnSharedPreferenceChangeListener(instance);
                TariffData.selectedPlanName = preferences.getString("selectedPlanName", null);
            }
        }

        static void unregister(Context context) {
            if (instance != null) {
                TariffData.getPreferences(context).unregisterOnSharedPreferenceChangeListener(instance);
                instance = null;
                TariffData.selectedPlanName = null;
            }
        }

        private PreferencesChangeListener(Context context) {
            this.context = context;
        }

        /**
         * Acts only on a real selection change, walking each LoadModelsTask. The old plan's idle
         * Task goes to the details cache unless its details are known to be empty. The new plan's
         * Task moves to the first position without listeners, and the cache is then trimmed.
         * Example: [P1 listened, Old idle, P3 idle, New idle] becomes [P1, New, Old, P3], with Old
         * cached.
         */
        @Override
        public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
            if (key.equals("selectedPlanName")) {
                String oldSelectedPlan = TariffData.selectedPlanName;
                TariffData.selectedPlanName = preferences.getString("selectedPlanName", null);
                if (!TextUtils.equals(oldSelectedPlan, TariffData.selectedPlanName) && TariffData.mTariffData != null) {
                    TariffData.tasksQueueingLock.lock();
                    try {
                        for (TariffData tariffData : TariffData.getPackagesList()) {
                            boolean pruneCaches = false;
                            for (LoadModelsTask modelsTask : tariffData.tasks) {
                                boolean queuedNew = false;
                                boolean queuedSelected = false;
                                int queuedSelectedIndex = -1;
                                LoadModelsTask.Task queuedSelectedTask = null;
                                ListIterator<LoadModelsTask.Task> subtasksIterator = modelsTask.tasks.listIterator();
                                while (subtasksIterator.hasNext()) {
                                    int index = subtasksIterator.nextIndex();
                                    LoadModelsTask.Task task = subtasksIterator.next();
                                    if (queuedSelectedIndex < 0 && task.listeners.isEmpty()) {
                                        queuedSelectedIndex = index;
                                    }
                                    if (task.name == null) {
                                        continue;
                                    }

                                    if (task.name.equals(oldSelectedPlan)) {
                                        if (task.listeners.isEmpty() && (task.result == null ||
                                                task.result.billDetails == null || task.result.billDetails.size() > 0)) {
                                            tariffData.detailsHoldingTasksCache.add(task);
                                            pruneCaches = true;
                                        }
                                        // Both plans have been found, so nothing more moves in
                                        // this task.
                                        if (queuedSelected) {
                                            break;
                                        }
                                        queuedNew = true;
                                    } else if (task.name.equals(TariffData.selectedPlanName)) {
                                        LoadModelsTask.Task queuedTask = queuedSelectedTask;
                                        // The Task is moved only when it sits after the first idle
                                        // Task. Otherwise queuedTask keeps its earlier value and
                                        // nothing is reinserted.
                                        if (queuedSelectedIndex >= 0 && queuedSelectedIndex < index) {
                                            queuedTask = task;
                                            subtasksIterator.remove();
                                            if (task.result == null || task.result.billDetails == null
                                                    || task.result.billDetails.size() > 0) {
                                                pruneCaches = true;
                                            }
                                        }
                                        queuedSelectedTask = queuedTask;
                                        if (queuedNew)
                                            break;
                                        queuedSelected = true;
                                    }
                                }
                                if (queuedSelectedTask != null) {
                                    /* reinsert at the first position without listeners */
                                    modelsTask.tasks.add(queuedSelectedIndex, queuedSelectedTask);
                                }
                            }
                            if (pruneCaches)
                                tariffData.trimDetailsHoldingCache();
                        }
                    } finally {
                        TariffData.tasksQueueingLock.unlock();
                    }
                }
            }
        }
    }

    /**
     * Callback for loading {@link SubscriptionFacet}s.
     */
    public interface OnFacetsLoadListener {
        /**
         * Indicates that {@link SubscriptionFacet}s were loaded.
         * @param facets the loaded facets
         */
        void onFacetsLoaded(List<SubscriptionFacet> facets);

        /**
         * Indicates that an error occurred while loading {@link SubscriptionFacet}s.
         * @param e the error that occurred
         */
        void onError(Exception e);
    }

    /**
     * Callback for loading plan models.
     */
    public interface OnModelsLoadListener {
        /**
         * Indicates that the initialization phase of the bills calculations has completed.
         * @param plansCount number of plans
         */
        void onInitialized(int plansCount);

        /**
         * Indicates that a plan model has been calculated.
         * @param model plan model
         */
        void onModelLoaded(PlansComparisonAdapter.Model model);

        /**
         * Indicates that an error occurred during the calculations of models.
         * @param e the error that occurred
         */
        void onError(Exception e);

        /**
         * Indicates when the usage entries have been queried in background and whether there are entries to calculate with
         * @param hasEntries true if there are entries to calculate with, false otherwise
         */
        void onEntriesQueried(boolean hasEntries);
    }

    /**
     * Starts preloading at the first created activity that is not a Splash, SummaryActivity or
     * WelcomeActivity. Preloading unregisters this listener, so it fires once, and registering is
     * skipped after preloading.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    static class ActivityLifecycleCallbacksListener implements Application.ActivityLifecycleCallbacks {
        private static ActivityLifecycleCallbacksListener instance = null;

        static void register(Context context) {
            if (!TariffData.isPreloaded && instance == null) {
                instance = new ActivityLifecycleCallbacksListener();

                ((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(instance);
            }
        }

        static void unregister(Context context) {
            if (instance != null) {
                ((Application) context.getApplicationContext()).unregisterActivityLifecycleCallbacks(instance);
                instance = null;
            }
        }

        private ActivityLifecycleCallbacksListener() {
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            if (!(activity instanceof Splash) && !(activity instanceof SummaryActivity) && !(activity instanceof WelcomeActivity)) {
                TariffData.preloadModelsForDefaultRanges(activity);
            }
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }

    /**
     * Frees memory on low-memory calls. From API 14, register uses the ComponentCallbacks2
     * subclass so trim levels are received too; unregister goes through the application context.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    static class ComponentCallbacksListener implements ComponentCallbacks {
        private static ComponentCallbacksListener instance = null;

        static void register(Context context) {
            if (instance == null) {
                instance = Build.VERSION.SDK_INT < 14 ? new ComponentCallbacksListener(context) : new ComponentCallbacks2Listener(context);

                if (Build.VERSION.SDK_INT < 14) {
                    instance = new ComponentCallbacksListener(context);
                    ((QuaveroApplication) context.getApplicationContext())
                            .registerComponentCallbacks(instance);
                } else {
                    instance = new ComponentCallbacks2Listener(context);
                    context.registerComponentCallbacks(instance);
                }
            }
        }

        static void unregister(Context context) {
            if (instance != null) {
                ((QuaveroApplication) context.getApplicationContext())
                        .unregisterComponentCallbacks(instance);
                instance = null;
            }
        }

        protected final Context context;

        ComponentCallbacksListener(Context context) {
            this.context = context.getApplicationContext();
        }

        @Override
        public void onConfigurationChanged(Configuration newConfig) {
        }

        @Override
        public void onLowMemory() {
            // Tears everything down only if no task is listened to; otherwise only the cached
            // details are freed.
            TariffData.shutdownOrClearCaches(context);
        }
    }

    static class ComponentCallbacks2Listener extends ComponentCallbacksListener implements ComponentCallbacks2 {
        ComponentCallbacks2Listener(Context context) {
            super(context);
        }

        /**
         * RUNNING_MODERATE and UI_HIDDEN free only the cached details. Any other level, such as
         * RUNNING_LOW or COMPLETE, attempts the full teardown, which still falls back to freeing
         * details while something listens.
         */
        @Override
        public void onTrimMemory(int level) {
            switch (level) {
                case TRIM_MEMORY_RUNNING_MODERATE:
                case TRIM_MEMORY_UI_HIDDEN:
                    TariffData.clearDetailsHoldingCaches();
                    break;
                default:
                    TariffData.shutdownOrClearCaches(context);
                    break;
            }
        }
    }

    /**
     * One-shot receiver used when loading cannot go ahead offline. On the first broadcast that
     * finds a connection, it unregisters itself and starts the STD or packages load using the same
     * rule as loadModels.
     */
    static class ConnectivityChangeReceiver extends BroadcastReceiver {
        private static ConnectivityChangeReceiver instance = null;

        static void register(Context context) {
            if (instance == null) {
                instance = new ConnectivityChangeReceiver();
                context.getApplicationContext().registerReceiver(instance,
                        new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            }
        }

        static void unregister(Context context) {
            if (instance != null) {
                context.getApplicationContext().unregisterReceiver(instance);
                instance = null;
            }
        }

        private ConnectivityChangeReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (TariffData.hasConnectivity(context)) {
                unregister(context);

                String country = TelephonyUtils.getSimOrNetworkCountry(context);

                if (CountryCodes.isSupportedCountry(country) && !CountryCodes.hasIsoFlag(context, country)) {
                    LoadSTDsTask.startIfNotRunning(context, country);
                } else {
                    LoadPackagesTask.startIfNotRunning(context);
                }
            }
        }
    }

    /**
     * Watches the app's default preferences. A billing cycle change shifts every period range, so
     * saved models are marked stale.
     */
    static class DefaultPreferencesChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {
        private static DefaultPreferencesChangeListener instance = null;

        static void register(Context context) {
            if (instance == null) {
                instance = new DefaultPreferencesChangeListener(context);

                PreferenceManager.getDefaultSharedPreferences(context)
                        .registerOnSharedPreferenceChangeListener(instance);
            }
        }

        static void unregister(Context context) {
            if (instance != null) {
                PreferenceManager.getDefaultSharedPreferences(context)
                        .unregisterOnSharedPreferenceChangeListener(instance);
                instance = null;
            }
        }

        private final Context context;

        private DefaultPreferencesChangeListener(Context context) {
            this.context = context.getApplicationContext();
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            if (key.equals(SettingsActivity.BILLING_CYCLE_KEY)) {
                TariffData.savedBillsObsoleted(context);
            }
        }
    }
}
