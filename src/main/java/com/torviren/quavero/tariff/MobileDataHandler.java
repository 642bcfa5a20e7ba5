/*
 * Estimates and backfills mobile data usage for the span before the stored install time, using a
 * usage figure and flags kept in a private SharedPreferences file. DataFindingTask looks for a
 * recorded mobile-byte row more than a month before the install time, then sets the install time
 * and the no-usage flag from what it finds. Once the flags allow it, updateDataInDb builds one
 * handler per billing-period choice, and its generate methods spread the usage evenly into hourly
 * BillEntryData and leave a DataInsertionTask pending. completeDataInsertion runs that task on a
 * lazily created single-thread executor, which replaces the rows of its window inside a
 * transaction under a static lock. generateNewDataEntries also returns the estimated and recorded
 * entries for the handler's own date window.
 */
package com.torviren.quavero.tariff;

import android.app.AlarmManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Address;
import android.os.SystemClock;
import android.provider.CallLog;

import com.torviren.quavero.DataRange;
import com.torviren.quavero.database.AddressProvider;
import com.torviren.quavero.database.TotalInternetUsageTable;
import com.torviren.quavero.database.UsageDatabase;
import com.torviren.quavero.tariff.billentries.BillEntry;
import com.torviren.quavero.tariff.billentries.BillEntryCall;
import com.torviren.quavero.tariff.billentries.BillEntryData;
import com.torviren.quavero.tariff.billentries.BillEntrySms;
import com.torviren.quavero.util.BackgroundTask;
import com.torviren.quavero.util.Constants;
import com.torviren.quavero.util.MiscUtils;
import com.torviren.quavero.util.SqlSelectBuilder;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Static members work on the preferences and the shared executor; an instance describes one
 * billing-period window and holds the insertion task that its generate methods prepare and
 * completeDataInsertion starts.
 */
public class MobileDataHandler {

    private static final String PREFS_MOBILE_DATA_USAGE = "pref_mobile_data_usage";
    public static final String KEY_MOBILE_DATA_USAGE = "mobile_data_usage";
    public static final String KEY_NO_MOBILE_DATA_USAGE = "no_mobile_data_usage";
    private static final String KEY_MOBILE_NETWORK_TYPE = "mobile_network_type";
    private static final String KEY_INSTALL_TIME = "install_time";
    private static final String KEY_IS_INSTALL_TIME_REAL = "is_install_time_real";

    /**
     * Used with allowCoreThreadTimeOut in initMobileDataExecutor, so the single worker thread ends
     * after one idle second and is recreated when the next task is queued.
     */
    private static final TimeUnit THREADS_KEEP_ALIVE_TIME_UNIT = TimeUnit.SECONDS;
    private static final long THREADS_KEEP_ALIVE_TIME = 1;

    private Context context;
    /**
     * Static so that every DataInsertionTask, whatever handler or executor it came from, takes the
     * same lock and no two delete-and-insert passes overlap.
     */
    final static Lock dataInsertionLock = new ReentrantLock();

    /**
     * Built lazily by initMobileDataExecutor; DataInsertionTask sets it back to null after a
     * successful third-period insertion, so the next task causes a fresh executor to be built.
     */
    static ExecutorService executorService;
    /**
     * Index into TariffData.BILLING_PERIOD_CHOICES; an index outside the array makes
     * shouldGenerateEnteries return false and checkMobileData do nothing.
     */
    private int billingCycleId;
    /**
     * Window bounds in epoch milliseconds, start inclusive and end exclusive in
     * generateNewDataEntries; both stay 0 when the context-only constructor is used.
     */
    private long minDate;
    private long maxDate;

    /**
     * Set by generateAndInsertDataEntries or generateNewDataEntries and consumed once by
     * completeDataInsertion; null until one of those has run.
     */
    private DataInsertionTask dataInsertionTask;

    public static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFS_MOBILE_DATA_USAGE, Context.MODE_PRIVATE);
    }

    public static long getInstallTime(Context context) {
        // Without a stored value this falls back to the current time minus the time since boot,
        // which is the device boot time, so the result can shift between calls until a time is
        // saved.
        return getPreferences(context)
                .getLong(KEY_INSTALL_TIME, System.currentTimeMillis() - SystemClock.elapsedRealtime());
    }

    static void setInstallTime(Context context, long time) {
        // Overwrites any stored value, unlike safeSetInstallTime; DataFindingTask uses it to move
        // the install time to the date of an older recorded row.
        getPreferences(context).edit().putLong(KEY_INSTALL_TIME, time).commit();
    }

    public static void safeSetInstallTime(Context context, long time) {
        SharedPreferences preferences = getPreferences(context);

        // The first stored time wins; later calls leave it unchanged.
        if (!preferences.contains(KEY_INSTALL_TIME)) {
            preferences.edit().putLong(KEY_INSTALL_TIME, time).commit();
        }
    }

    public static boolean isNoMobileDataUsage(Context context) {
        // DataFindingTask sets this true when it finds no mobile-byte row older than a month
        // before the install time; it reads false when never set.
        return getPreferences(context).getBoolean(KEY_NO_MOBILE_DATA_USAGE, false);
    }

    @SuppressWarnings("unused")
    public static void setNoMobileDataUsage(Context context, boolean value) {
        getPreferences(context).edit().putBoolean(KEY_NO_MOBILE_DATA_USAGE, value).commit();
    }

    public static void setMobileDataNetworkType(Context context, String networkType) {
        getPreferences(context).edit().putString(KEY_MOBILE_NETWORK_TYPE, networkType).commit();
    }

    public static String getMobileDataNetworkType(Context context) {
        // Falls back to 3G when no type was stored; the value labels every estimated entry.
        return getPreferences(context).getString(KEY_MOBILE_NETWORK_TYPE, "3G");
    }

    /**
     * DataFindingTask sets this after each completed search, so false means the install time has
     * not been confirmed by a search.
     */
    private static boolean isInstallTimeReal(Context context) {
        return getPreferences(context).getBoolean(KEY_IS_INSTALL_TIME_REAL, false);
    }

    static void setIsInstallTimeReal(Context context, boolean value) {
        getPreferences(context).edit().putBoolean(KEY_IS_INSTALL_TIME_REAL, value).commit();
    }

    public static int getMobileDataUsage(Context context) {
        // Defaults to 0, and the generate loops require a value above 0, so a missing or
        // non-positive figure produces no estimated entries.
        return getPreferences(context).getInt(KEY_MOBILE_DATA_USAGE, 0);
    }

    @SuppressWarnings("unused")
    public static void setMobileDataUsage(Context context, int value) {
        getPreferences(context).edit().putInt(KEY_MOBILE_DATA_USAGE, value).commit();
    }

    public static boolean prefsContainsMobileDataUsage(Context context) {
        return getPreferences(context).contains(KEY_MOBILE_DATA_USAGE);
    }

    /**
     * Used by updateDataInDb with one window per billing-period choice; minDate and maxDate are
     * the limits generateNewDataEntries filters its returned entries by.
     */
    public MobileDataHandler(Context context, long minDate, long maxDate, int billingCycleId) {
        this.minDate = minDate;
        this.maxDate = maxDate;
        this.context = context;
        this.billingCycleId = billingCycleId;
    }

    /**
     * Leaves billingCycleId at 0 and both dates at 0, so checkMobileData treats this instance as
     * the first billing period.
     */
    public MobileDataHandler(Context context) {
        this.context = context;
    }

    /**
     * Same three flag checks as shouldInsertEnteries, plus a guard that the billing-cycle index is
     * inside BILLING_PERIOD_CHOICES.
     */
    public boolean shouldGenerateEnteries() {
        int billingCycleMonths;
        try {
            // Lookup only validates billingCycleId
            billingCycleMonths = TariffData.BILLING_PERIOD_CHOICES[billingCycleId];
        } catch (IndexOutOfBoundsException e) {
            return false;
        }
        // All three must hold: no older recorded usage was found, the usage figure has been
        // stored, and the install time has been confirmed by a search.
        return isNoMobileDataUsage(context) && getPreferences(context).contains(KEY_MOBILE_DATA_USAGE) &&
                isInstallTimeReal(context);
    }

    private static boolean shouldInsertEnteries(Context context) {
        return isNoMobileDataUsage(context) && getPreferences(context).contains(KEY_MOBILE_DATA_USAGE) &&
                isInstallTimeReal(context);
    }

    /**
     * Starts a one-off DataFindingTask for the first billing period while the search has never
     * stored a result.
     */
    public void checkMobileData() {

        // An out-of-range billingCycleId throws inside isFirstBillingCycle and is swallowed, so
        // nothing is started.
        try {
            // KEY_NO_MOBILE_DATA_USAGE is written by the search, so its absence means the search
            // has not completed yet.
            if (isFirstBillingCycle(billingCycleId) &&
                    !getPreferences(context).contains(KEY_NO_MOBILE_DATA_USAGE)) {
                new DataFindingTask(context).executeTask(MobileDataHandler.getInstallTime(context));
            }
        } catch (IndexOutOfBoundsException e) {
        }
    }

    /**
     * Must follow a generate call; it hands the prepared task to the shared executor once, and
     * clearing the field makes a repeat call do nothing until the next generate call.
     */
    public void completeDataInsertion() {

        if (dataInsertionTask != null) {
            dataInsertionTask.execute();
        }
        dataInsertionTask = null;
    }

    /**
     * Tells whether estimated data can fall inside the longest window that ends at the
     * billing-cycle date.
     */
    public static boolean willAffectBill(Context context) {

        if (isInstallTimeReal(context)) {
            Calendar c = DataRange.getBillingCycleCalendar(context);
            // Example: if BILLING_PERIOD_CHOICES[2] were 3 and the cycle calendar read 1 July, c
            // becomes 1 April; an install time of 15 May is later, so the result is true, while an
            // install time of 1 March gives false.
            c.add(Calendar.MONTH, -TariffData.BILLING_PERIOD_CHOICES[2]);
            return c.getTimeInMillis() >= MobileDataHandler.getInstallTime(context) ? false : true;
        }
        // Until the install time is confirmed, the answer is taken to be true.
        return true;
    }

    public static void updateDataInDb(Context context) {
        // When the flags do not yet allow insertion, the search runs with shouldUpdateData set,
        // and its onPostExecute calls this method again if the flags then allow it.
        if (!shouldInsertEnteries(context)) {
            new DataFindingTask(context, true).executeTask(MobileDataHandler.getInstallTime(context));
        } else {
            // One window per billing-period choice, each ending at the billing-cycle date and
            // reaching back that many months; getStartTime and getEndTime derive the actual
            // estimate range from these bounds and the install time.
            for (int billCycleId = 0; billCycleId < TariffData.BILLING_PERIOD_CHOICES.length; billCycleId++) {
                Calendar c = DataRange.getBillingCycleCalendar(context);
                long dateMax = c.getTimeInMillis();
                c.add(Calendar.MONTH, -TariffData.BILLING_PERIOD_CHOICES[billCycleId]);
                long dateMin = c.getTimeInMillis();
                // Generation runs on BackgroundTask.SERIAL_EXECUTOR, and onPostExecute passes each
                // prepared insertion to the single-thread executor, so an insertion is queued only
                // after its own entries exist.
                new BackgroundTask<MobileDataHandler, Void, MobileDataHandler>() {
                    @Override
                    protected MobileDataHandler doInBackground(MobileDataHandler... params) {
                        params[0].generateAndInsertDataEntries();
                        return params[0];
                    }

                    @Override
                    protected void onPostExecute(MobileDataHandler mobileDataHandler) {
                        mobileDataHandler.completeDataInsertion();
                    }
                }.executeOnExecutor(BackgroundTask.SERIAL_EXECUTOR, new MobileDataHandler(context, dateMin, dateMax, billCycleId));
            }
        }
    }

    /**
     * Builds the hourly estimates for this handler's billing period and stores a
     * DataInsertionTask; nothing is written until completeDataInsertion runs the stored task.
     */
    final void generateAndInsertDataEntries() {

        List<BillEntry> billEntriesData = new ArrayList<BillEntry>();
        int mobileDataUsage = getMobileDataUsage(context);
        long dataStart = getStartTime(context, billingCycleId, minDate, maxDate);
        long dataEnd = getEndTime(context, billingCycleId, maxDate);

        Calendar startCal = Calendar.getInstance();
        startCal.setTimeInMillis(dataStart);
        // The usage figure is spread evenly over every hour of dataStart's month, scaled by 1024
        // twice, then halved for tx and rx, and DataInsertionTask multiplies by 1024 again.
        // Example: usage 3 in a 30-day month gives 3 / 720 × 1048576 ≈ 4369.07, so perHourData is
        // 2185 and each hour stores 2185 × 1024 = 2237440 bytes each way.
        double perHourDataUsageMb = (mobileDataUsage / (float) (startCal.getActualMaximum(Calendar.DAY_OF_MONTH) * 24)) * 1024f * 1024f;
        long perHourData = Math.round(perHourDataUsageMb / 2D);
        String mobileDataNetworkType = getMobileDataNetworkType(context);
        // One cached address is reused for every estimated hour.
        Address address = AddressProvider.getCachedAddress(context, TotalInternetUsageTable.uri);

        long entryTime = dataStart;
        // Emits one entry per hour from dataStart up to but not including dataEnd; the list stays
        // empty when dataStart is not before dataEnd.
        while (entryTime < dataEnd && mobileDataUsage > 0) {
            BillEntry billEntryData = new BillEntryData(new Date(startCal.getTimeInMillis()), perHourData, perHourData,
                    mobileDataNetworkType, address);
            billEntriesData.add(billEntryData);
            // Advancing the calendar rather than adding fixed milliseconds lets Calendar handle
            // month ends and clock changes; entryTime holds the time of the next entry.
            startCal.add(Calendar.HOUR_OF_DAY, 1);
            entryTime = startCal.getTimeInMillis();
        }
        // The insertion window is the full generated range, so rows already stored in [dataStart,
        // dataEnd) are replaced by these estimates.
        dataInsertionTask = new DataInsertionTask(context, billingCycleId, billEntriesData, dataStart, dataEnd);
    }

    /**
     * Builds the same estimates and leaves the same insertion task as
     * generateAndInsertDataEntries, but returns the entries that fall in [minDate, maxDate):
     * estimated hours up to the install time, then rows already recorded from the install time on.
     */
    public List<BillEntry> generateNewDataEntries() {

        List<BillEntry> billEntriesData = new ArrayList<BillEntry>();
        List<BillEntry> billEntryAddData = new ArrayList<BillEntry>();
        int mobileDataUsage = getMobileDataUsage(context);
        long installTime = MobileDataHandler.getInstallTime(context);
        long dataStart = getStartTime(context, billingCycleId, minDate, maxDate);
        long dataEnd = getEndTime(context, billingCycleId, maxDate);

        Calendar startCal = Calendar.getInstance();
        startCal.setTimeInMillis(dataStart);
        double perHourDataUsageMb = (mobileDataUsage / (float) (startCal.getActualMaximum(Calendar.DAY_OF_MONTH) * 24)) * 1024f * 1024f;
        //We can't account for data usage breakdown
        long perHourData = Math.round(perHourDataUsageMb / 2D);
        String mobileDataNetworkType = getMobileDataNetworkType(context);
        Address address = AddressProvider.getCachedAddress(context, TotalInternetUsageTable.uri);

        long entryTime = dataStart;
        while (entryTime < dataEnd && mobileDataUsage > 0) {
            BillEntry billEntryData = new BillEntryData(new Date(startCal.getTimeInMillis()), perHourData, perHourData,
                    mobileDataNetworkType, address);
            billEntriesData.add(billEntryData);
            // Only hours inside this handler's window are returned; the full range still goes to
            // the insertion list.
            if (entryTime >= minDate && entryTime < maxDate) {
                billEntryAddData.add(billEntryData.deepCopy());
            }
            startCal.add(Calendar.HOUR_OF_DAY, 1);
            entryTime = startCal.getTimeInMillis();
        }

        // The task is created before the second loop, so hours added there are returned but never
        // inserted.
        dataInsertionTask = new DataInsertionTask(context, billingCycleId, billEntriesData, dataStart, dataEnd);

        // The second loop resumes where the first stopped and runs up to the install time, so the
        // returned list also covers hours between getEndTime's result and the install time.
        dataEnd = installTime;
        while (entryTime < dataEnd && mobileDataUsage > 0) {
            BillEntry billEntryData = new BillEntryData(new Date(startCal.getTimeInMillis()), perHourData, perHourData,
                    mobileDataNetworkType, address);
            if (entryTime >= minDate && entryTime < maxDate) {
                billEntryAddData.add(billEntryData.deepCopy());
            }
            startCal.add(Calendar.HOUR_OF_DAY, 1);
            entryTime = startCal.getTimeInMillis();
        }

        //Adding data entries recorded in DB after install time
        if (maxDate > installTime && installTime >= minDate) {
            // The window straddles the install time, so recorded rows are taken from the install
            // time to maxDate.
            billEntryAddData.addAll(getDataEntries(context, installTime, maxDate));
        }
        // The window starts at or after the install time, so all recorded rows in the window are
        // added.
        if (maxDate > installTime && minDate >= installTime) {
            billEntryAddData.addAll(getDataEntries(context, minDate, maxDate));
        }
        return billEntryAddData;
    }

    /**
     * Compares period values, not indexes, so any index whose choice equals the first choice
     * counts as the first period; an out-of-range index throws IndexOutOfBoundsException.
     */
    private boolean isFirstBillingCycle(int billingCycleId) {
        return TariffData.BILLING_PERIOD_CHOICES[billingCycleId] ==
                TariffData.BILLING_PERIOD_CHOICES[0];
    }

    private boolean isSecondBillingCycle(int billingCycleId) {
        return TariffData.BILLING_PERIOD_CHOICES[billingCycleId] ==
                TariffData.BILLING_PERIOD_CHOICES[1];
    }

    private boolean isThirdBillingCycle(int billingCycleId) {
        return TariffData.BILLING_PERIOD_CHOICES[billingCycleId] ==
                TariffData.BILLING_PERIOD_CHOICES[2];
    }

    /**
     * Returns the start of the estimate range. When the window ends after the install time, the
     * start is pushed back from the install time by this period's length; for periods other than
     * the first it then moves to the earliest answered call or SMS in range if one exists, but
     * never later than one first period before the install time.
     */
    private long getStartTime(Context context, int billingCycleId, long dateMin, long dateMax) {

        long installTime = MobileDataHandler.getInstallTime(context);
        Calendar c = Calendar.getInstance();
        long dataStart = dateMin;
        long dataEnd = dateMax;
        long latestStart;


        // Example, if the choices were 1 and 3 months and the install time is June 15: latestStart
        // is May 15, and cycle 3 then moves dataStart back to March 15.
        if (dateMax > installTime) {
            /*
              End date will be the install time.
             */
            //C = install time
            c.setTimeInMillis(installTime);
            /* Subtract 1 billing period from c
              set latestStart = to c.
             */
            //C = install time minus 1 billing period.
            c.add(Calendar.MONTH, -TariffData.BILLING_PERIOD_CHOICES[0]);
            // latestStart caps how late the call and SMS lookup below may move the start.
            latestStart = c.getTimeInMillis();
            /*
              If selected billing period is greater than first billing cycle period
                e.g. first billing period = 1 month
                     selected billing period =2 months then need to expand dataStart by 1 month as well
             */
            if (TariffData.BILLING_PERIOD_CHOICES[billingCycleId] -
                    TariffData.BILLING_PERIOD_CHOICES[0] > 0) {
                c.add(Calendar.MONTH, -(TariffData.BILLING_PERIOD_CHOICES[billingCycleId] -
                        TariffData.BILLING_PERIOD_CHOICES[0]));
            }
            // dataEnd here is only the upper bound for the call and SMS lookup; the entry loops
            // use getEndTime instead.
            dataStart = c.getTimeInMillis();
            //dataEnd is the install time
            dataEnd = installTime;
        } else {
            // Window ends before the install time: dataStart stays dateMin and only latestStart is
            // moved back one first period from dateMax.
            c.setTimeInMillis(dateMax);
            c.add(Calendar.MONTH, -TariffData.BILLING_PERIOD_CHOICES[0]);
            latestStart = c.getTimeInMillis();

        }

        // The first period keeps the computed start; other periods look for the first recorded
        // activity between dataStart and dataEnd.
        if (!isFirstBillingCycle(billingCycleId)) {
            // Only answered calls count: duration above 0 and type incoming or outgoing; both
            // queries order by date with limit 1, so at most the earliest row is read.
            UsageDatabase usageDatabase = UsageDatabase.getInstance(context);
            SQLiteDatabase db = usageDatabase.getRawReadableDatabase();

            /*
              Calls, SMS record where date is between dataStart and dataEnd
             */
            SqlSelectBuilder callsBuilder = SqlSelectBuilder
                    .create()
                    .fromTable(usageDatabase.callsTable)
                    .limit(1)
                    .addColumn("*")
                    .whereGreaterOrEqual("date", dataStart)
                    .and()
                    .whereLessThan("date", dataEnd)
                    .and()
                    .whereGreaterThan("duration", 0)
                    .and()
                    .openGroup()
                    .whereEquals("type", CallLog.Calls.INCOMING_TYPE)
                    .or()
                    .whereEquals("type", CallLog.Calls.OUTGOING_TYPE)
                    .closeGroup()
                    .orderByAsc("date");

            // Messages are matched on the call-log incoming and outgoing type values and have no
            // duration filter.
            SqlSelectBuilder smsBuilder = SqlSelectBuilder
                    .create()
                    .fromTable(usageDatabase.smsTable)
                    .limit(1)
                    .addColumn("*")
                    .whereGreaterOrEqual("date", dataStart)
                    .and()
                    .whereLessThan("date", dataEnd)
                    .and()
                    .openGroup()
                    .whereEquals("type", CallLog.Calls.INCOMING_TYPE)
                    .or()
                    .whereEquals("type", CallLog.Calls.OUTGOING_TYPE)
                    .closeGroup()
                    .orderByAsc("date");

            List<BillEntry> call = generateEntriesFromCalls(callsBuilder.query(db));
            List<BillEntry> sms = generateEntriesFromSMS(smsBuilder.query(db));

            long currentTime = System.currentTimeMillis();
            // The current time stands for no match, so a missing call or SMS loses the comparison
            // against a real earlier date.
            long callStartDate = currentTime;
            if (call.size() > 0) {
                callStartDate = call.get(0).date.getTime();
            }

            long smsStartDate = currentTime;
            if (sms.size() > 0) {
                smsStartDate = sms.get(0).date.getTime();
            }

            // Start at the earliest call or SMS, but no later than latestStart
            if (callStartDate < smsStartDate) {
                // Example: a latestStart of 15 May with a first call on 2 April and no SMS gives
                // dataStart 2 April; a first call on 20 May gives 15 May. When both dates are
                // equal, including when neither was found, dataStart stays as computed above.
                dataStart = callStartDate < latestStart ? callStartDate : latestStart;
            } else if (smsStartDate < callStartDate) {
                dataStart = smsStartDate < latestStart ? smsStartDate : latestStart;
            }
        }
        return dataStart;
    }

    /**
     * Returns the end of the estimate range, stacking the first three periods back from the
     * install time. With choices of 1, 2 and 3 months, an install on 15 June and a window ending
     * after it, periods end on 15 June, 15 May and 15 April, and with getStartTime's default
     * starts of 15 May, 15 April and 15 March the ranges sit side by side; any other index keeps
     * dateMax.
     */
    private long getEndTime(Context context, int billingCycleId, long dateMax) {

        long installTime = MobileDataHandler.getInstallTime(context);
        long dataEnd = dateMax;


        if (isFirstBillingCycle(billingCycleId)) {
            dataEnd = installTime;
        } else if (isSecondBillingCycle(billingCycleId)) {
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(installTime);
            c.add(Calendar.MONTH, -TariffData.BILLING_PERIOD_CHOICES[0]);
            dataEnd = c.getTimeInMillis();
        } else if (isThirdBillingCycle(billingCycleId)) {
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(installTime);
            c.add(Calendar.MONTH, -TariffData.BILLING_PERIOD_CHOICES[1]);
            dataEnd = c.getTimeInMillis();
        }
        return dataEnd;
    }

    /**
     * Reads recorded mobile-byte rows in [dataStart, dataEnd) and merges them into hourly entries;
     * the result is null if the thread was interrupted during merging.
     */
    private static List<BillEntry> getDataEntries(Context context, long dataStart, long dataEnd) {
        UsageDatabase usageDatabase = UsageDatabase.getInstance(context);
        SQLiteDatabase db = usageDatabase.getRawReadableDatabase();

        SqlSelectBuilder dataBuilder = SqlSelectBuilder
                .create()
                .addColumn("date")
                .addColumn("mobile_bytes_tx")
                .addColumn("mobile_bytes_rx")
                .addColumn("network_type")
                .addColumn(Constants.subAreaKey)
                .addColumn(Constants.areaKey)
                .addColumn(Constants.countryKey)
                .fromTable(usageDatabase.mobileBytesTable)
                .whereGreaterOrEqual("date", dataStart)
                .and()
                .whereLessThan("date", dataEnd);

        return generateEntriesFromData(dataBuilder.query(db));
    }

    /**
     * Reads at most dataLimit rows dated before dataEnd; the query has no ordering, so which rows
     * come back is up to the database. DataFindingTask calls it with a limit of 1 to test for an
     * older row and take its date.
     */
    static List<BillEntry> getDataEntries(Context context, long dataEnd, int dataLimit) {
        UsageDatabase usageDatabase = UsageDatabase.getInstance(context);
        SQLiteDatabase db = usageDatabase.getRawReadableDatabase();

        SqlSelectBuilder dataBuilder = SqlSelectBuilder
                .create()
                .limit(dataLimit)
                .addColumn("date")
                .addColumn("mobile_bytes_tx")
                .addColumn("mobile_bytes_rx")
                .addColumn("network_type")
                .addColumn(Constants.subAreaKey)
                .addColumn(Constants.areaKey)
                .addColumn(Constants.countryKey)
                .fromTable(usageDatabase.mobileBytesTable)
                .whereLessThan("date", dataEnd);

        return generateEntriesFromData(dataBuilder.query(db));
    }

    /**
     * Merges rows into one entry per group, a group being a first row plus every following row
     * less than an hour after it. Example: rows at 10:00, 10:20, 10:59 and 11:05 give one entry
     * dated 10:59 with the first three rows' bytes summed, and a new group starting at 11:05. Rows
     * are taken in cursor order, and the cursor is closed on every path.
     */
    private static List<BillEntry> generateEntriesFromData(Cursor cursor) {
        try {
            List<BillEntry> list = new ArrayList<BillEntry>(cursor == null ? 0 : cursor.getCount());
            if (cursor != null && cursor.moveToFirst()) {
                /*
                if connection changes, we can't associate that traffic with the particular
                address we cached at this point of time, so we accumulate data for an hour window
                starting at the epoch, with the first address read after the epoch.
                 */
                do {
                    // Column indexes are looked up again for each group; they do not change
                    // between rows.
                    final int columnBytesTx = cursor.getColumnIndex("mobile_bytes_tx");
                    final int columnBytesRx = cursor.getColumnIndex("mobile_bytes_rx");
                    final int columnNetworkType = cursor.getColumnIndex("network_type");
                    final int columnDate = cursor.getColumnIndex("date");

                    long bytesTx = MiscUtils.unboxLong(cursor.getLong(columnBytesTx));
                    long bytesRx = MiscUtils.unboxLong(cursor.getLong(columnBytesRx));

                    // epoch is the group's first row, whose bytes are already counted; the inner
                    // loop adds later rows to it.
                    final long epoch = cursor.getLong(columnDate);
                    long highestDate = epoch;
                    long date;
                    Address address = null;

                    String networkType = Constants.unknownLabel;
                    // When a row falls outside the hour, the loop stops with the cursor still on
                    // that row, which becomes the next group's epoch; when rows run out the cursor
                    // is past the last row and the outer loop ends.
                    while (cursor.moveToNext()) {
                        date = cursor.getLong(columnDate);
                        if (date - epoch < AlarmManager.INTERVAL_HOUR) {
                            bytesTx += MiscUtils.unboxLong(cursor.getLong(columnBytesTx));
                            bytesRx += MiscUtils.unboxLong(cursor.getLong(columnBytesRx));
                            // The address comes from the second row of the group at the earliest;
                            // a one-row group keeps a null address and the unknown network label.
                            if (null == address) {
                                address = AddressProvider.addressFromCursor(cursor);
                            }

                            // Tests the running totals, not just this row's bytes, so once any
                            // traffic is counted each later row in the group replaces the type.
                            if (0L != bytesTx || 0L != bytesRx || networkType.equalsIgnoreCase(Constants.unknownLabel)) {
                                /*
                                   only update network type if there is some data or none has been picked earlier.
                                 */
                                networkType = cursor.getString(columnNetworkType);
                                if (null == networkType) {
                                    networkType = Constants.unknownLabel;
                                }
                            }
                            // The entry is stamped with the last merged row's date.
                            highestDate = date;
                        } else {
                            break;
                        }
                    }

                    list.add(new BillEntryData(new Date(highestDate), bytesTx, bytesRx, networkType, address));
                    // An interrupt abandons the work and returns null instead of a partial list;
                    // Thread.interrupted also clears the interrupt flag.
                    if (Thread.interrupted()) {
                        return null;
                    }

                } while (!cursor.isAfterLast());
            }
            return list;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Maps each call row to a BillEntryCall without an address; getStartTime uses only the date of
     * the first one.
     */
    private List<BillEntry> generateEntriesFromCalls(Cursor cursor) {
        try {
            List<BillEntry> list = new ArrayList<BillEntry>(cursor == null ? 0 : cursor.getCount());
            if (cursor != null && cursor.moveToFirst()) {
                final int durationColumn = cursor.getColumnIndex("duration");
                final int numberColumn = cursor.getColumnIndex("normalized_number");
                final int displayNameColumn = cursor.getColumnIndex("display_name");
                final int carrierNameColumn = cursor.getColumnIndex("carrier_name");
                final int dateColumn = cursor.getColumnIndex("date");
                final int typeColumn = cursor.getColumnIndex("type");
                do {
                    BillEntryCall call = new BillEntryCall(
                            cursor.getInt(typeColumn),
                            new Date(cursor.getLong(dateColumn)),
                            cursor.getInt(durationColumn),
                            cursor.getString(numberColumn),
                            cursor.getString(displayNameColumn),
                            cursor.getString(carrierNameColumn),
                            null);

                    list.add(call);
                    if (Thread.interrupted()) {
                        return null;
                    }
                } while (cursor.moveToNext());
            }
            return list;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Works like generateEntriesFromCalls for the SMS table, without a duration column.
     */
    private List<BillEntry> generateEntriesFromSMS(Cursor cursor) {
        try {
            List<BillEntry> list = new ArrayList<BillEntry>(cursor == null ? 0 : cursor.getCount());
            if (cursor != null && cursor.moveToFirst()) {
                final int numberColumn = cursor.getColumnIndex("normalized_number");
                final int displayNameColumn = cursor.getColumnIndex("display_name");
                final int carrierNameColumn = cursor.getColumnIndex("carrier_name");
                final int dateColumn = cursor.getColumnIndex("date");
                final int typeColumn = cursor.getColumnIndex("type");
                do {
                    BillEntrySms sms = new BillEntrySms(
                            cursor.getInt(typeColumn),
                            new Date(cursor.getLong(dateColumn)),
                            cursor.getString(numberColumn),
                            cursor.getString(displayNameColumn),
                            cursor.getString(carrierNameColumn),
                            null);

                    list.add(sms);
                    if (Thread.interrupted()) {
                        return null;
                    }
                } while (cursor.moveToNext());
            }
            return list;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * A missing address or address part is stored as the unknown label, so the three location
     * columns are filled in every case.
     */
    private static void addAddressValues(ContentValues values, Address address) {
        if (address != null) {
            values.put(Constants.subAreaKey, address.getSubAdminArea() != null ? address.getSubAdminArea() : Constants.unknownLabel);
            values.put(Constants.areaKey, address.getAdminArea() != null ? address.getAdminArea() : Constants.unknownLabel);
            values.put(Constants.countryKey, address.getCountryName() != null ? address.getCountryName() : Constants.unknownLabel);
        } else {
            values.put(Constants.subAreaKey, Constants.unknownLabel);
            values.put(Constants.areaKey, Constants.unknownLabel);
            values.put(Constants.countryKey, Constants.unknownLabel);
        }
    }

    /**
     * Writes the same byte counts to both the total and the mobile columns of one
     * TotalInternetUsage row; the insertion task passes values already multiplied by 1024.
     */
    static void insertInDatabase(long bytesTx, long bytesRx, long date, String networkType,
                                 Address address, SQLiteDatabase db) {
        ContentValues values = new ContentValues();
        values.put("date", date);
        values.put("bytes_tx", bytesTx);
        values.put("bytes_rx", bytesRx);
        values.put("mobile_bytes_tx", bytesTx);
        values.put("mobile_bytes_rx", bytesRx);
        values.put("network_type", networkType);
        addAddressValues(values, address);
        db.insert("TotalInternetUsage", null, values);
    }

    /**
     * Removes rows with date in [dateMin, dateMax), the same half-open range the estimate loops
     * fill, so reinserting a window does not duplicate its rows.
     */
    static void deleteEntries(SQLiteDatabase database, long dateMin, long dateMax) {
        final String REMOVE_MOBILE_RANGE = "date>=? AND date<?";
        String[] delArgs = {String.valueOf(dateMin), String.valueOf(dateMax)};
        database.delete("TotalInternetUsage", REMOVE_MOBILE_RANGE, delArgs);
    }

    /**
     * One worker with an unbounded queue runs queued tasks one at a time in submission order; a
     * new pool is built only when the field is null.
     */
    static void initMobileDataExecutor() {
        if (null == executorService) {
            final ThreadPoolExecutor executorServiceCompat;
            executorServiceCompat = new ThreadPoolExecutor(1, 1, THREADS_KEEP_ALIVE_TIME,
                    THREADS_KEEP_ALIVE_TIME_UNIT, new LinkedBlockingQueue<Runnable>());
            executorServiceCompat.allowCoreThreadTimeOut(true);
            executorService = executorServiceCompat;
        }
    }

    /**
     * Looks for a recorded mobile-byte row dated more than one month before the time passed in and
     * records the outcome in the preferences, which decides whether estimates are generated.
     */
    static class DataFindingTask extends BackgroundTask<Long, Void, Long> {
        public DataFindingTask(Context context) {
            this.context = context;
        }

        /**
         * With shouldUpdateData set, a completed search that enables insertion goes straight on to
         * updateDataInDb.
         */
        public DataFindingTask(Context context, boolean shouldUpdateData) {
            this.context = context;
            this.shouldUpdateData = shouldUpdateData;
        }

        /**
         * Runs on the shared single-thread executor, so the search queues behind any pending
         * insertion.
         */
        public void executeTask(Long... params) {
            initMobileDataExecutor();
            executeOnExecutor(executorService, params);
        }

        final Context context;
        boolean shouldUpdateData;

        @Override
        protected Long doInBackground(Long... params) {
            // params[0] is the install time; the month just before it is left out of the search.
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(params[0]);
            c.add(Calendar.MONTH, -1);
            long dateMin = c.getTimeInMillis();
            List<BillEntry> entryData = getDataEntries(context, dateMin, 1);
            // Returns the found row's date, or null when there is none or the read was
            // interrupted.
            return (null != entryData) && !entryData.isEmpty() ? entryData.get(0).date.getTime() : null;
        }

        @Override
        protected void onPostExecute(Long date) {
            // No older row: the install time is confirmed and the no-usage flag enables
            // estimation.
            if (null == date) {
                setIsInstallTimeReal(context, true);
                setNoMobileDataUsage(context, true);
            } else {
                // An older row moves the install time back to that row's date and turns estimation
                // off.
                setInstallTime(context, date);
                setIsInstallTimeReal(context, true);
                setNoMobileDataUsage(context, false);
            }

            // shouldInsertEnteries is checked again because estimation also needs the usage figure
            // to be stored.
            if (shouldUpdateData && shouldInsertEnteries(context)) {
                updateDataInDb(context);
                shouldUpdateData = false;
            }
        }
    }

    /**
     * Replaces the stored rows of one window with a list of estimated entries; each entry is cast
     * to BillEntryData before insertion, so the list may hold no other kind.
     */
    static class DataInsertionTask extends BackgroundTask<Void, Void, Boolean> {
        final List<BillEntry> entriesList;
        final long maxDate;
        /**
         * Start of the replaced window, inclusive; maxDate is its exclusive end.
         */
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

        /**
         * Builds the shared executor if needed and queues this task with no parameters.
         */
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

                // The delete and the inserts share one transaction, so a failure rolls back to the
                // previous rows instead of leaving the window half replaced.
                db.beginTransaction();
                deleteEntries(db, mintDate, maxDate);

                for (final BillEntry entry : entriesList) {
                    // Entry byte counts are multiplied by 1024 before storing, completing the 1024
                    // × 1024 scale applied when estimating.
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
                // endTransaction commits only if setTransactionSuccessful was reached; the lock is
                // released last so no other task starts before this transaction ends.
                usageDatabase.flush();
                db.endTransaction();
                dataInsertionLock.unlock();
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // Only a successful insertion for the third period choice finishes the run: the
            // executor reference is dropped, estimation is switched off so later updateDataInDb
            // calls search again instead of reinserting, and the bill model is reloaded.
            if (success && (TariffData.BILLING_PERIOD_CHOICES[id] ==
                    TariffData.BILLING_PERIOD_CHOICES[2])) {
                MobileDataHandler.executorService = null;
                MobileDataHandler.setNoMobileDataUsage(context, false);
                TariffData.loadSubscribedBillModelSafely(context, null, true);
            }
        }
    }
}
