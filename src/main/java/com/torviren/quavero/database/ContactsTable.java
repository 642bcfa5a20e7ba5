/*
 * Keeps a SQLite "Contacts" table of phone numbers. Each row holds details from the device address
 * book, E.164 and national formats, and a carrier name. applyLookupResults writes incoming rows,
 * normalizing each number and resolving its carrier from other rows or from a polled remote
 * lookup. loadCarriers and updateUnknownCarriers later retry rows whose carrier is NULL or
 * unknownCarrier. The lock field both serializes those carrier passes and, as a monitor, guards
 * pendingListeners. Queued RangeListeners get progress and then a final onItemProcessed or
 * onFailure. When a lookup cannot resolve its host, ConnectivityChangeReceiver is enabled, and on
 * reconnection it starts LoadCarriersService, which reruns loadCarriers under the lock while a
 * wake lock is held.
 */
package com.torviren.quavero.database;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteQuery;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.torviren.quavero.SettingsActivity;
import com.torviren.quavero.operator.OperatorLookup;
import com.torviren.quavero.util.CredentialProvider;
import com.torviren.quavero.util.UriUtils;
import com.torviren.quavero.util.VersionChecker;
import com.torviren.quavero.util.VersionedCache;
import com.torviren.quavero.util.WakeLocks;
import com.quavero.api.ApiClient;
import com.quavero.api.GetCarriersRequest;
import com.quavero.api.model.CarriersResponse;
import com.quavero.api.model.LookupRequest;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;

/**
 * Passed to queryWithFactory as the cursor factory in query2, so table queries come back as the
 * ContactsCursor built in newCursor.
 */
public class ContactsTable extends DbTable {

    /**
     * The UNIQUE constraint on original_number is the conflict target for the replace inserts
     * below, so the table holds at most one row per original number.
     */
    static final ColumnDef[] columns = {new ColumnDef("display_name", SqlType.TEXT),
            new ColumnDef("original_number", SqlType.TEXT, "UNIQUE"),
            new ColumnDef("contact_number", SqlType.TEXT), new ColumnDef("normalized_number", SqlType.TEXT),
            new ColumnDef("formatted_number", SqlType.TEXT), new ColumnDef("lookup_uri", SqlType.TEXT),
            new ColumnDef("photo_id", SqlType.INTEGER), new ColumnDef("carrier_name", SqlType.TEXT)};
    /**
     * One index on normalized_number, the column that every carrier read and carrier update
     * filters on.
     */
    private static final String[][] indexColumns = {{"normalized_number"}};
    /**
     * One slot longer than columns; the static block fills the last slot with name_or_number,
     * which is not among the table's ColumnDefs.
     */
    static String[] columnNames = new String[columns.length + 1];
    /**
     * Projection read back by queryContact; "number" becomes the contact label and "_id" plus
     * "lookup" build the lookup URI.
     */
    private static String[] lookupProjection = {"_id", "display_name", "number", "lookup", "photo_id"};
    static final String originalNumberWhere;
    static String countQuery;
    private static final String[] normalizedColumns;
    private static final String normalizedNumberWhere;
    public static String unknownCarrier;
    private static final String unknownCarrierWhere;
    private static String carrierQuery;
    private static String knownCarrierQuery;
    private static final String zongFixSql;
    /**
     * Single class-wide scratch number used by updateContact; lookupContact clears it before
     * returning so the next call starts empty.
     */
    static final com.google.i18n.phonenumbers.Phonenumber.PhoneNumber phoneNumberState;
    private static final com.google.i18n.phonenumbers.PhoneNumberUtil phoneUtil;
    static final String[] lookupColumns;
    private ContactsObserver contactObserver;
    Thread loaderThread;
    private Thread carrierThread;
    /**
     * Taken with lock/tryLock around carrier passes and also used as a synchronized monitor. The
     * monitor makes the tryLock-or-queue decision and every drain of pendingListeners atomic with
     * respect to each other.
     */
    final Lock lock = new SimpleLock();
    /**
     * Listeners waiting on the current carrier pass; every drain copies the list under the lock
     * monitor and then calls them outside it.
     */
    private final List<RangeListener> pendingListeners = new ArrayList<>();
    VersionedCache<String, ContactInfo> lookupCache = VersionedCache.create(100);
    /**
     * Keyed by original number. A newer put replaces the older values but keeps the key's first
     * position in the LinkedHashMap, so order follows first arrival.
     */
    final Map<String, ContentValues> pendingValues = new LinkedHashMap<>();
    /**
     * ContactKey equality deduplicates requests; the LinkedHashSet keeps them in arrival order.
     */
    final Set<ContactKey> pendingRequests = new LinkedHashSet<>();
    @SuppressLint("HandlerLeak")
    final Handler handler = new ContactsHandler(this, Looper.getMainLooper());
    final UsageDatabase databaseHelper;
    /**
     * Default region for every parse here; numbers without their own country code are read as
     * belonging to this region.
     */
    private final String countryIso;

    static {
        for (int index = 0; index < columns.length; index++) {
            columnNames[index] = columns[index].name;
        }
        // Extra name that is not backed by a ColumnDef, so loops over columns never see it.
        columnNames[columnNames.length - 1] = "name_or_number";
        originalNumberWhere = String.format("%s = ?", "original_number");
        countQuery = SQLiteQueryBuilder.buildQueryString(false, "Contacts", new String[]{"COUNT(*)"},
                originalNumberWhere, null, null, null, null);
        normalizedColumns = new String[]{"normalized_number"};
        normalizedNumberWhere = String.format("%s = ?", "normalized_number");
        unknownCarrier = "Unknown";
        // %<s reuses the previous argument, giving "carrier_name IS NULL OR carrier_name =
        // 'Unknown'", i.e. exactly the rows loadCarriers retries.
        unknownCarrierWhere = String.format("%s IS NULL OR %<s = '%s'", "carrier_name", unknownCarrier);
        // The aggregate always yields exactly one row, so stringForQuery never runs out of rows.
        // With no matching row COUNT(*) is 0 and the result is NULL. When one number has several
        // rows, a carrier other than unknownCarrier is preferred over unknownCarrier and NULL.
        carrierQuery = SQLiteQueryBuilder.buildQueryString(false, "Contacts",
                new String[]{String.format("CASE WHEN COUNT(*) THEN COALESCE(MAX(CASE WHEN %1$s != '%2$s' THEN %1$s END), MAX(%1$s)) ELSE NULL END", "carrier_name", unknownCarrier)},
                normalizedNumberWhere, null, null, String.format("%s IS NOT NULL DESC", "carrier_name"), "1");
        // The != test also drops NULL carriers, because a comparison with NULL is not true in SQL.
        // The aggregate still yields one row: a real carrier from a matching row, or NULL when
        // none exists.
        knownCarrierQuery = SQLiteQueryBuilder.buildQueryString(false, "Contacts",
                new String[]{String.format("CASE WHEN COUNT(*) THEN %s ELSE NULL END", "carrier_name")},
                android.support.v4.database.DatabaseUtilsCompat.concatenateWhere(String.format("%s != '%s'", "carrier_name", unknownCarrier),
                        normalizedNumberWhere),
                null, null, String.format("%s IS NOT NULL DESC", "carrier_name"), "1");
        // Sets carrier_name to NULL for rows whose normalized number starts with the given six
        // characters. Those rows then match unknownCarrierWhere and are resolved again by the next
        // loadCarriers pass.
        zongFixSql = String.format("UPDATE %s SET %s = NULL WHERE SUBSTR(%s, 1, 6) = '+92311'", "Contacts",
                "carrier_name", "normalized_number");
        phoneNumberState = new com.google.i18n.phonenumbers.Phonenumber.PhoneNumber();
        phoneUtil = com.google.i18n.phonenumbers.PhoneNumberUtil.getInstance();
        lookupColumns = new String[]{"lookup_uri", "display_name", "contact_number", "photo_id", "original_number"};
    }

    /**
     * Does nothing when no user id is stored, since the remote lookup needs it as owner. Otherwise
     * it runs a blocking carrier pass: it takes the lock and does any remote lookup on this
     * thread.
     */
    public void load(RangeListener listener) {
        Context ctx = getContext();
        if (!TextUtils.isEmpty(SettingsActivity.getUserId(ctx))) {
            UsageDatabase helper = UsageDatabase.getInstance(ctx);
            SQLiteDatabase db = helper.getRawWritableDatabase();
            try {
                loadCarriers(db, false, false, listener);
            } finally {
                // Flush runs even when the pass throws, so work done before the failure is still
                // pushed through the helper.
                helper.flush();
            }
        }
    }

    /**
     * deferWrites true means tryLock: if another pass holds the lock, the listener is queued for
     * that pass to complete and the method returns. Unresolved numbers then go to a new
     * ContactsUpdateThread. holdingLock true means the caller already holds the lock and releases
     * it itself.
     */
    void loadCarriers(SQLiteDatabase db, boolean deferWrites, boolean holdingLock, RangeListener listener) {
        synchronized (this.lock) {
            if (!holdingLock) {
                if (!deferWrites) {
                    this.lock.lock();
                } else if (!this.lock.tryLock()) {
                    if (listener != null) {
                        this.pendingListeners.add(listener);
                    }
                    return;
                }
            }
            if (listener != null) {
                this.pendingListeners.add(listener);
            }
        }
        // When the lookup runs on its own thread, that thread releases the lock
        boolean lockPassedOn = false;
        try {
            // Grouping by normalized_number returns one row per distinct number still lacking a
            // real carrier, ordered by rowid.
            Cursor cursor = db.query(false, "Contacts", normalizedColumns, unknownCarrierWhere, null,
                    "normalized_number", null, "rowid", null);
            if (cursor == null) {
                return;
            }
            Set<String> failedNumbers;
            try {
                int size = cursor.getCount();
                if (size <= 0) {
                    return;
                }
                // Sized so the maps never rehash at the default 0.75 load factor: 30 rows give
                // round(40) + 1 = 41 buckets.
                int capacity = Math.round(size / 0.75f) + 1;
                failedNumbers = new HashSet<>(capacity);
                Map<String, String> carriers = new HashMap<>(capacity);
                com.google.i18n.phonenumbers.Phonenumber.PhoneNumber number = new com.google.i18n.phonenumbers.Phonenumber.PhoneNumber();
                int index = cursor.getColumnIndexOrThrow("normalized_number");
                while (cursor.moveToNext()) {
                    String normalized = cursor.getString(index);
                    // Valid numbers first try to borrow a real carrier from another row with the
                    // same normalized number. Only when none exists does the number go to
                    // failedNumbers for the remote lookup.
                    if (parseNumber(normalized, number) && phoneUtil.isValidNumber(number)) {
                        String carrier = DatabaseUtils.stringForQuery(db, knownCarrierQuery, new String[]{normalized});
                        if (carrier == null) {
                            failedNumbers.add(normalized);
                        } else {
                            carriers.put(normalized, carrier);
                        }
                        number.clear();
                    } else {
                        // Numbers that fail to parse or are not valid are written as
                        // unknownCarrier and never sent to the remote lookup.
                        carriers.put(normalized, unknownCarrier);
                    }
                }
                // All local resolutions are written in one transaction; each update covers every
                // row sharing that normalized number.
                if (!carriers.isEmpty()) {
                    db.beginTransaction();
                    try {
                        ContentValues values = new ContentValues(1);
                        for (Map.Entry<String, String> entry : carriers.entrySet()) {
                            values.put("carrier_name", entry.getValue());
                            db.update("Contacts", values, normalizedNumberWhere, new String[]{entry.getKey()});
                        }
                        db.setTransactionSuccessful();
                    } finally {
                        db.endTransaction();
                    }
                }
            } finally {
                cursor.close();
            }
            // With deferWrites false the remote lookup runs here with lockHeld true, so
            // updateUnknownCarriers leaves unlocking to the finally block below.
            if (!failedNumbers.isEmpty()) {
                if (!deferWrites) {
                    updateUnknownCarriers(db, failedNumbers, true);
                } else {
                    new ContactsUpdateThread(this, db, failedNumbers).start();
                    lockPassedOn = true;
                }
            }
        } finally {
            try {
                // Listeners still queued after a pass with no remote lookup are completed here.
                if (!lockPassedOn) {
                    List<RangeListener> listeners;
                    synchronized (this.lock) {
                        listeners = new ArrayList<>(this.pendingListeners);
                        this.pendingListeners.clear();
                    }
                    for (RangeListener pending : listeners) {
                        pending.onItemProcessed(0, 0);
                    }
                }
            } finally {
                // Traced cases: load passes (false,false), locks above and unlocks here. The
                // service and applyLookupResults pass (false,true), and their own code unlocks.
                // Deferred calls pass (true,false) and unlock here unless a ContactsUpdateThread
                // was started.
                if (!lockPassedOn && (deferWrites || !holdingLock)) {
                    this.lock.unlock();
                }
            }
        }
    }

    /**
     * Sends failedNumbers to the remote carrier lookup and polls every five seconds. Polling stops
     * on COMPLETED, on an error, or on an unrecognized status. Answered numbers are removed from
     * failedNumbers. Every listener pending at the end gets either onItemProcessed or onFailure.
     * With lockHeld false, lock is released on exit.
     */
    void updateUnknownCarriers(SQLiteDatabase db, Set<String> failedNumbers, boolean lockHeld) {
        // numRequests and responsesReceived are declared outside the try so the finally block can
        // report the last known counts to onFailure.
        boolean sentNotification = false;
        int numRequests = 0;
        int responsesReceived = 0;
        try {
            numRequests = failedNumbers.size();
            Context ctx = getContext();
            ApiClient client = CredentialProvider.getCredential(ctx);
            // Owner has the form "<userId> - <epoch millis>". It tags this lookup, and the later
            // polls send only this owner.
            String owner = SettingsActivity.getUserId(ctx) + " - " + System.currentTimeMillis();
            LookupRequest toLookup = new LookupRequest();
            toLookup.setToLookup(new ArrayList<>(failedNumbers));
            toLookup.setOwner(owner);
            GetCarriersRequest request;
            try {
                // The first request carries the numbers themselves. A failure to build it returns,
                // so the finally block reports onFailure.
                request = client.newCarriersRequest(toLookup);
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
            boolean firstAttempt = true;
            while (true) {
                CarriersResponse response;
                try {
                    // A request that throws IOException, or a null response, ends the lookup, and
                    // all pending listeners get onFailure.
                    response = request.execute();
                } catch (UnknownHostException e) {
                    // Retry once the device is connected again
                    ConnectivityChangeReceiver.setEnabled(ctx, true);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                    return;
                }
                if (response == null) {
                    return;
                }
                // A missing count becomes -1. This suppresses onProgress below and is passed as is
                // to onFailure.
                Long resultsCount = response.getResultsCount();
                if (resultsCount == null) {
                    responsesReceived = -1;
                } else {
                    // A count is narrowed to int for the listener callbacks.
                    responsesReceived = (int) resultsCount.longValue();
                }
                List<String> results = response.getResults();
                LookupStatus status = LookupStatus.fromLabel(response.getStatus());
                // A pass writes only when there are results or the lookup has finished; an empty
                // in-progress response skips straight to the status checks.
                if (results != null && !results.isEmpty() || status == LookupStatus.COMPLETED) {
                    db.beginTransaction();
                    try {
                        ContentValues values = new ContentValues();
                        String[] whereArgs = new String[1];
                        if (results != null) {
                            for (String s : results) {
                                if (s != null) {
                                    // Each result is "normalized|carrier". Entries with fewer than
                                    // two tokens or an empty number are skipped, and those numbers
                                    // remain in failedNumbers.
                                    String[] tokens = s.split("\\|");
                                    if (tokens.length >= 2) {
                                        String normalized = tokens[0];
                                        if (!TextUtils.isEmpty(normalized)) {
                                            // The reply's carrier is passed through OperatorLookup
                                            // together with the number; an empty answer is stored
                                            // as unknownCarrier.
                                            String carrier = OperatorLookup.lookupOperator(ctx, normalized, tokens[1]);
                                            if (TextUtils.isEmpty(carrier)) {
                                                carrier = unknownCarrier;
                                            }
                                            values.put("carrier_name", carrier);
                                            whereArgs[0] = normalized;
                                            db.update("Contacts", values, normalizedNumberWhere, whereArgs);
                                            // Removing answered numbers leaves failedNumbers
                                            // holding only the unanswered ones, which the
                                            // COMPLETED branch then settles.
                                            failedNumbers.remove(normalized);
                                        }
                                    }
                                }
                            }
                        }
                        // Once the lookup is complete, every unanswered number still gets a
                        // carrier, from OperatorLookup with unknownCarrier as the fallback.
                        if (status == LookupStatus.COMPLETED) {
                            for (String failedNumber : failedNumbers) {
                                values.put("carrier_name",
                                        OperatorLookup.lookupOperator(ctx, failedNumber, unknownCarrier));
                                whereArgs[0] = failedNumber;
                                db.update("Contacts", values, normalizedNumberWhere, whereArgs);
                            }
                        }
                        db.setTransactionSuccessful();
                    } finally {
                        db.endTransaction();
                    }
                    // Completion sends the change notice, finishes every listener with the final
                    // counts even if notifyChange throws, and disables the connectivity receiver.
                    // Setting sentNotification stops the finally block from also reporting
                    // onFailure.
                    if (status == LookupStatus.COMPLETED) {
                        sentNotification = true;
                        try {
                            notifyChange();
                        } finally {
                            List<RangeListener> listeners;
                            synchronized (this.lock) {
                                listeners = new ArrayList<>(this.pendingListeners);
                                this.pendingListeners.clear();
                            }
                            for (RangeListener listener : listeners) {
                                listener.onItemProcessed(responsesReceived, numRequests);
                            }
                        }
                        ConnectivityChangeReceiver.setEnabled(ctx, false);
                        return;
                    }
                    // Partial results are announced at once, so observers see carriers before the
                    // whole lookup finishes.
                    notifyChange();
                }
                // An unrecognized status label ends polling; the finally block then reports
                // onFailure.
                if (status == null) {
                    return;
                }
                // Progress leaves listeners registered; they still get onItemProcessed or onFailure
                // later.
                if (responsesReceived >= 0) {
                    List<RangeListener> listeners;
                    synchronized (this.lock) {
                        listeners = new ArrayList<>(this.pendingListeners);
                    }
                    for (RangeListener listener : listeners) {
                        listener.onProgress(responsesReceived, numRequests);
                    }
                }
                // Wait five seconds before polling the lookup again
                long deadline = 5000L + SystemClock.elapsedRealtime();
                long waitMillis = 5000L;
                while (true) {
                    try {
                        Thread.sleep(waitMillis);
                    } catch (InterruptedException e) {
                    }
                    long now = SystemClock.elapsedRealtime();
                    if (now >= deadline) {
                        break;
                    }
                    waitMillis = deadline - now;
                }
                // After the first poll the request is rebuilt with only the owner; that request is
                // then reused for every later poll.
                if (firstAttempt) {
                    LookupRequest lookupRequest = new LookupRequest();
                    lookupRequest.setOwner(owner);
                    try {
                        request = client.newCarriersRequest(lookupRequest);
                        firstAttempt = false;
                    } catch (IOException e) {
                        e.printStackTrace();
                        return;
                    }
                }
            }
        } finally {
            // If no completion was sent, each pending listener hears onFailure with the last
            // counts. The lock is still released if a callback throws.
            try {
                if (!sentNotification) {
                    List<RangeListener> listeners;
                    synchronized (this.lock) {
                        listeners = new ArrayList<>(this.pendingListeners);
                        this.pendingListeners.clear();
                    }
                    for (RangeListener listener : listeners) {
                        listener.onFailure(responsesReceived, numRequests);
                    }
                }
            } finally {
                if (!lockHeld) {
                    this.lock.unlock();
                }
            }
        }
    }

    /**
     * Requires a telephony service, because the default region comes from the network country
     * code.
     */
    ContactsTable(Context context, UsageDatabase helper) {
        super(helper, "Contacts", columns, indexColumns);
        this.databaseHelper = helper;
        // Locale.US keeps the upper-casing independent of the device locale, so "pk" always
        // becomes "PK".
        this.countryIso = ((TelephonyManager) context.getSystemService("phone")).getNetworkCountryIso().toUpperCase(Locale.US);
    }

    @Override
    protected void onDatabaseOpened(Context context, SQLiteDatabase db) {
        // Watches the whole contacts tree, including descendant URIs, for address-book changes.
        this.contactObserver = new ContactsObserver(this, null);
        context.getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, this.contactObserver);
        // The stored UPDATE runs before the carrier pass, so rows it resets to NULL are picked up
        // in the same open.
        if (!db.isReadOnly()) {
            runOnCreateHook(db);
        }
        // Deferred mode keeps database opening from blocking: it only tries the lock, and any
        // remote lookup runs on a separate ContactsUpdateThread.
        if (!(db.isReadOnly() || TextUtils.isEmpty(SettingsActivity.getUserId(context)))) {
            loadCarriers(db, true, false, null);
        }
        if (!db.isReadOnly()) {
            // The renormalization pass runs after the first carrier pass. Its own loadCarriers
            // call also only tries the lock, so it returns at once if the earlier pass is still
            // running.
            createSchema(db);
        }
        // Started on every open, including read-only ones.
        startRefreshThread();
    }

    /**
     * Returns table rows through ContactsCursor. On IllegalStateException or SQLiteException it
     * logs and falls back to columnsCursor with the caller's projection.
     */
    @Override
    public Cursor query2(String[] projectionIn, String selection, String[] selectionArgs, String groupBy, String having, String sortOrder, String limit) {
        SQLiteDatabase db = this.databaseHelper.getReadableDatabase();
        String[] projection = null;
        if (projectionIn != null) {
            projection = new String[(projectionIn.length + 1)];
            System.arraycopy(projectionIn, 0, projection, 0, projectionIn.length);
            // Appending "*" puts every table column after the requested ones, so the cursor can
            // also read columns such as original_number that the caller did not ask for.
            projection[projection.length - 1] = "*";
        }
        try {
            return db.queryWithFactory(this, false, "Contacts", projection, selection, selectionArgs, groupBy, having, sortOrder, limit);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return columnsCursor(projectionIn);
    }

    /**
     * Each cursor is told that original_number is the key column for its rows.
     */
    @Override
    public Cursor newCursor(SQLiteDatabase db, SQLiteCursorDriver driver, String editTable, SQLiteQuery query) {
        return new ContactsCursor(this, db, driver, editTable, query, "original_number");
    }

    final void startRefreshThread() {
        Thread queryThread = new ContactsQueryThread(this);
        // Priority 1 is Thread.MIN_PRIORITY, so the refresh work yields to the UI.
        queryThread.setPriority(1);
        queryThread.start();
    }

    /**
     * Synchronized and null-checked, so each worker thread is created at most once per table
     * instance; neither field is cleared anywhere in this class.
     */
    final synchronized void startThreads() {
        if (this.loaderThread == null) {
            this.loaderThread = new QueryThread(this);
            this.loaderThread.setPriority(1);
            this.loaderThread.start();
        }
        if (this.carrierThread == null) {
            this.carrierThread = new UpdateThread(this);
            this.carrierThread.setPriority(1);
            this.carrierThread.start();
        }
    }

    /**
     * Duplicate keys are dropped. Each new key wakes every thread waiting on pendingRequests, and
     * cached entries also make sure the worker threads are running.
     */
    void enqueueUpdate(String originalNumber, ContactInfo contact, boolean wasCached) {
        ContactKey key = new ContactKey(originalNumber, contact);
        synchronized (this.pendingRequests) {
            if (!this.pendingRequests.contains(key)) {
                this.pendingRequests.add(key);
                this.pendingRequests.notifyAll();
            }
        }
        if (wasCached) {
            startThreads();
        }
    }

    /**
     * True only when a lookup succeeded and its result differs, by ContactInfo.equals, from the
     * cached one. Any successful result is still cached and queued.
     */
    boolean updateContact(String originalNumber, ContactInfo addTo) {
        boolean isNotCorrupted = false;
        ContactInfo contact = lookupContact(originalNumber, phoneNumberState);
        if (contact != null) {
            isNotCorrupted = !contact.equals(this.lookupCache.getValue(originalNumber));
            this.lookupCache.put(originalNumber, contact);
            queueChanges(originalNumber, contact, addTo);
        }
        return isNotCorrupted;
    }

    /**
     * Null when the number does not parse or the contacts provider returns no cursor. A number
     * with no contact match becomes a ContactInfo whose label is the number itself and whose extra
     * is its national format.
     */
    public ContactInfo lookupContact(String originalNumber, com.google.i18n.phonenumbers.Phonenumber.PhoneNumber scratch) {
        if (!parseNumber(originalNumber, scratch)) {
            return null;
        }
        ContactInfo contact = lookupPhoneContact(originalNumber, scratch);
        if (contact == ContactInfo.EMPTY) {
            contact = new ContactInfo();
            contact.label = originalNumber;
            contact.extra = formatNational(scratch);
        }
        // Clearing lets the same scratch object be reused by the next parse.
        scratch.clear();
        return contact;
    }

    /**
     * True when phoneUtil parses the number into scratch with countryIso as default region; false
     * when that throws com.google.i18n.phonenumbers.NumberParseException.
     */
    boolean parseNumber(String originalNumber, com.google.i18n.phonenumbers.Phonenumber.PhoneNumber scratch) {
        boolean parseCorrupted = false;
        try {
            phoneUtil.parse(originalNumber, this.countryIso, scratch);
            parseCorrupted = true;
        } catch (com.google.i18n.phonenumbers.NumberParseException e) {
        }
        return parseCorrupted;
    }

    /**
     * Copies each declared column by its SqlType, reading blobs for NONE. Columns absent from the
     * cursor (index -1) are skipped, so values only gains keys the cursor has.
     */
    @Override
    public void copyCursorToValues(Cursor cursor, ContentValues values) {
        for (ColumnDef column : columns) {
            if (!column.name.equals("_id")) {
                int index = cursor.getColumnIndex(column.name);
                if (index >= 0) {
                    switch (column.type) {
                        case TEXT:
                            values.put(column.name, cursor.getString(index));
                            break;
                        case INTEGER:
                            values.put(column.name, Long.valueOf(cursor.getLong(index)));
                            break;
                        case REAL:
                            values.put(column.name, Double.valueOf(cursor.getDouble(index)));
                            break;
                        case NONE:
                            values.put(column.name, cursor.getBlob(index));
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Three outcomes: null when the provider returns no cursor, ContactInfo.EMPTY when nothing
     * matches, otherwise the first matching row.
     */
    private ContactInfo queryContact(Uri lookupUri) {
        Cursor cursor = getContext().getContentResolver().query(lookupUri, lookupProjection, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    ContactInfo info = new ContactInfo();
                    // Built from the contact id and lookup key, so the URI stays valid if the
                    // contact's row id changes.
                    info.uri = ContactsContract.Contacts.getLookupUri(cursor.getLong(cursor.getColumnIndexOrThrow("_id")), cursor.getString(cursor.getColumnIndexOrThrow("lookup")));
                    info.displayName = cursor.getString(cursor.getColumnIndexOrThrow("display_name"));
                    info.label = cursor.getString(cursor.getColumnIndexOrThrow("number"));
                    // The photo id is kept in the timestamp field; queueChanges and
                    // applyLookupResults write it back to photo_id.
                    info.timestamp = cursor.getLong(cursor.getColumnIndexOrThrow("photo_id"));
                    info.extra = null;
                    return info;
                }
                return ContactInfo.EMPTY;
            } finally {
                cursor.close();
            }
        } else {
            return null;
        }
    }

    private ContactInfo lookupPhoneContact(String originalNumber, com.google.i18n.phonenumbers.Phonenumber.PhoneNumber scratch) {
        // PhoneLookup's filter URI matches contacts by phone number; Uri.encode keeps characters
        // such as '+' or '#' from breaking the path.
        ContactInfo info = queryContact(Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(originalNumber)));
        if (!(info == null || info == ContactInfo.EMPTY)) {
            info.extra = formatNational(scratch);
        }
        return info;
    }

    private String formatNational(com.google.i18n.phonenumbers.Phonenumber.PhoneNumber number) {
        return phoneUtil.format(number, com.google.i18n.phonenumbers.PhoneNumberUtil.PhoneNumberFormat.NATIONAL);
    }

    /**
     * With no existing info all four contact fields are written. Otherwise only changed fields are
     * written, and an empty new display name never replaces a stored one.
     */
    private void queueChanges(String originalNumber, ContactInfo contact, ContactInfo existing) {
        boolean dirty = true;
        ContentValues values = new ContentValues();
        boolean fieldsChanged = false;
        if (existing != null) {
            if (!(TextUtils.isEmpty(contact.displayName) || TextUtils.equals(contact.displayName, existing.displayName))) {
                values.put("display_name", contact.displayName);
                fieldsChanged = true;
            }
            if (!UriUtils.areEqual(contact.uri, existing.uri)) {
                values.put("lookup_uri", UriUtils.toUriString(contact.uri));
                fieldsChanged = true;
            }
            if (!TextUtils.equals(contact.label, existing.label)) {
                values.put("contact_number", contact.label);
                fieldsChanged = true;
            }
            // Traced: same name, URI and label but photo 12 versus 0 gives values with photo_id
            // only and dirty true. If nothing differs, dirty is false and nothing is queued.
            if (contact.timestamp != existing.timestamp) {
                values.put("photo_id", Long.valueOf(contact.timestamp));
            } else {
                dirty = fieldsChanged;
            }
        } else {
            values.put("display_name", contact.displayName);
            values.put("lookup_uri", UriUtils.toUriString(contact.uri));
            values.put("contact_number", contact.label);
            values.put("photo_id", Long.valueOf(contact.timestamp));
        }
        // The latest values for a number replace any earlier unsent ones. notifyAll wakes every
        // thread waiting on pendingValues.
        if (dirty) {
            values.put("original_number", originalNumber);
            synchronized (this.pendingValues) {
                this.pendingValues.put(originalNumber, values);
                this.pendingValues.notifyAll();
            }
        }
    }

    /**
     * Fills normalized_number, formatted_number and carrier_name for each row and stores all rows
     * with replace semantics. useCache refreshes contact fields from the address book first.
     * lookupUnknownCarriers allows a remote lookup and needs a stored user id. contentValues is
     * changed in place: rows written during polling are removed from it.
     */
    void applyLookupResults(SQLiteDatabase db, Map<String, ContentValues> contentValues, boolean useCache, boolean lookupUnknownCarriers) {
        Collection<ContentValues> values = contentValues.values();
        Context context = getContext();
        String owner;
        Map<String, Collection<ContentValues>> toLookup;
        if (lookupUnknownCarriers) {
            owner = SettingsActivity.getUserId(context);
            // Without a user id there is no owner for the request, so the remote step is skipped
            // entirely.
            lookupUnknownCarriers = !TextUtils.isEmpty(owner);
            if (lookupUnknownCarriers) {
                owner = owner + " - " + System.currentTimeMillis();
                toLookup = new HashMap<>(Math.round(values.size() / 0.75f) + 1);
            } else {
                toLookup = null;
            }
        } else {
            owner = null;
            toLookup = null;
        }
        com.google.i18n.phonenumbers.Phonenumber.PhoneNumber number = new com.google.i18n.phonenumbers.Phonenumber.PhoneNumber();
        for (ContentValues row : values) {
            String originalNumber = row.getAsString("original_number");
            // Despite its name, this path asks the contacts provider directly through
            // lookupContact and does not read lookupCache.
            if (useCache) {
                ContactInfo contactInfo = lookupContact(originalNumber, number);
                if (contactInfo != null) {
                    row.put("display_name", contactInfo.displayName);
                    row.put("lookup_uri", UriUtils.toUriString(contactInfo.uri));
                    row.put("contact_number", contactInfo.label);
                    row.put("photo_id", Long.valueOf(contactInfo.timestamp));
                }
            }
            // A parsed number gets its E.164 form as the grouping key and its national form for
            // display.
            if (parseNumber(originalNumber, number)) {
                String normalized = phoneUtil.format(number, com.google.i18n.phonenumbers.PhoneNumberUtil.PhoneNumberFormat.E164);
                row.put("normalized_number", normalized);
                row.put("formatted_number", phoneUtil.format(number, com.google.i18n.phonenumbers.PhoneNumberUtil.PhoneNumberFormat.NATIONAL));
                // Numbers failing isValidNumber get unknownCarrier. The rest are grouped by
                // normalized number, so one lookup serves every row with that number.
                if (!phoneUtil.isValidNumber(number)) {
                    row.put("carrier_name", unknownCarrier);
                } else if (lookupUnknownCarriers) {
                    Collection<ContentValues> bucket = toLookup.get(normalized);
                    if (bucket == null) {
                        bucket = new ArrayList<>();
                        toLookup.put(normalized, bucket);
                    }
                    bucket.add(row);
                }
                number.clear();
                continue;
            }
            // Unparseable numbers are stored as typed, in both number columns, with
            // unknownCarrier.
            row.put("normalized_number", originalNumber);
            row.put("formatted_number", originalNumber);
            row.put("carrier_name", unknownCarrier);
        }
        boolean enqueueLookups = false;
        if (lookupUnknownCarriers) {
            Iterator<Map.Entry<String, Collection<ContentValues>>> i = toLookup.entrySet().iterator();
            while (i.hasNext()) {
                Map.Entry<String, Collection<ContentValues>> entry = i.next();
                // Traced through carrierQuery: another row with a real carrier gives that carrier;
                // rows with only unknownCarrier give unknownCarrier; no rows, or only NULL
                // carriers, give NULL. Only the NULL case stays in toLookup for the remote
                // request.
                String carrier = DatabaseUtils.stringForQuery(db, carrierQuery, new String[]{entry.getKey()});
                if (carrier != null) {
                    for (ContentValues v : entry.getValue()) {
                        v.put("carrier_name", carrier);
                    }
                    i.remove();
                }
            }
            if (!db.inTransaction()) {
                this.lock.lock();
            } else {
                // Commit the open transaction while waiting for the lock, then reopen it
                synchronized (this.lock) {
                    // If another pass holds the lock, the open transaction is committed before
                    // blocking. Rows the caller wrote so far are then saved, and the caller
                    // continues inside a fresh transaction.
                    if (!this.lock.tryLock()) {
                        db.setTransactionSuccessful();
                        db.endTransaction();
                        this.lock.lock();
                        db.beginTransaction();
                    }
                }
            }
            try {
                // Runs a blocking pass over stored rows first, under the lock already held, so any
                // remote lookup it starts finishes before this batch's request.
                loadCarriers(db, false, true, null);
                ApiClient client = CredentialProvider.getCredential(context);
                GetCarriersRequest request = null;
                LookupRequest lookupRequest = new LookupRequest();
                lookupRequest.setToLookup(new ArrayList<>(toLookup.keySet()));
                lookupRequest.setOwner(owner);
                try {
                    request = client.newCarriersRequest(lookupRequest);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (request != null) {
                    boolean firstAttempt = true;
                    while (true) {
                        // Every exit from this loop except UnknownHostException resets the flag,
                        // so the connectivity receiver is enabled only when the host could not be
                        // resolved.
                        enqueueLookups = true;
                        CarriersResponse response;
                        try {
                            response = request.execute();
                        } catch (UnknownHostException e) {
                            break;
                        } catch (IOException e) {
                            e.printStackTrace();
                            enqueueLookups = false;
                            break;
                        }
                        if (response == null) {
                            enqueueLookups = false;
                            break;
                        }
                        List<String> results = response.getResults();
                        LookupStatus status = LookupStatus.fromLabel(response.getStatus());
                        if (results != null && !results.isEmpty() || status == LookupStatus.COMPLETED) {
                            db.beginTransaction();
                            try {
                                if (results != null) {
                                    for (String result : results) {
                                        if (result != null) {
                                            String[] tokens = result.split("\\|");
                                            if (tokens.length >= 2) {
                                                // Removing the bucket means a repeated number in a
                                                // later response is ignored instead of rewritten.
                                                Collection<ContentValues> rows = toLookup.remove(tokens[0]);
                                                if (rows != null) {
                                                    String carrierName = tokens[1];
                                                    if (TextUtils.isEmpty(carrierName)) {
                                                        carrierName = unknownCarrier;
                                                    }
                                                    for (ContentValues row : rows) {
                                                        row.put("carrier_name", carrierName);
                                                        // Conflict algorithm 5 is
                                                        // SQLiteDatabase.CONFLICT_REPLACE: an existing row
                                                        // with the same original_number is deleted and the
                                                        // new row inserted.
                                                        db.insertWithOnConflict("Contacts", null, row, 5);
                                                        // values is a live view of contentValues, so rows
                                                        // removed here are not written again by the final
                                                        // loop.
                                                        contentValues.remove(row.get("original_number"));
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                                if (status == LookupStatus.COMPLETED) {
                                    // Rows with no carrier yet get unknownCarrier. Rows that
                                    // already had one are left for the final loop.
                                    for (ContentValues row : values) {
                                        if (!row.containsKey("carrier_name")) {
                                            row.put("carrier_name", unknownCarrier);
                                            db.insertWithOnConflict("Contacts", null, row, 5);
                                        }
                                    }
                                }
                                db.setTransactionSuccessful();
                            } finally {
                                db.endTransaction();
                            }
                            // Rows settled locally are still written below; nothing is left to retry.
                            if (status == LookupStatus.COMPLETED) {
                                enqueueLookups = false;
                                break;
                            }
                        }
                        if (status == null) {
                            enqueueLookups = false;
                            break;
                        }
                        // Wait five seconds before polling the lookup again
                        long deadline = 5000L + SystemClock.elapsedRealtime();
                        long waitMillis = 5000L;
                        while (true) {
                            try {
                                Thread.sleep(waitMillis);
                            } catch (InterruptedException e) {
                            }
                            long now = SystemClock.elapsedRealtime();
                            if (now >= deadline) {
                                break;
                            }
                            waitMillis = deadline - now;
                        }
                        if (firstAttempt) {
                            LookupRequest pollRequest = new LookupRequest();
                            pollRequest.setOwner(owner);
                            try {
                                request = client.newCarriersRequest(pollRequest);
                                firstAttempt = false;
                            } catch (IOException e) {
                                e.printStackTrace();
                                enqueueLookups = false;
                                break;
                            }
                        }
                    }
                }
            } finally {
                this.lock.unlock();
            }
        }
        // Writes every remaining row. Because replace rewrites the whole row, a row still without
        // carrier_name is stored with a NULL carrier, which loadCarriers will later retry.
        db.beginTransaction();
        try {
            for (ContentValues row : values) {
                db.insertWithOnConflict("Contacts", null, row, 5);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // Makes a later connection start LoadCarriersService to retry.
        if (enqueueLookups) {
            ConnectivityChangeReceiver.setEnabled(context, true);
        }
    }

    /**
     * Runs once: after the flag is set, later opens skip it, even when the cursor was null or no
     * row differed.
     */
    private void createSchema(SQLiteDatabase db) {
        Context context = getContext();
        // The check passes only once VersionChecker reports version 61 as seen.
        if (VersionChecker.isVersionSeen(context, 61)) {
            SharedPreferences prefs = context.getSharedPreferences("Contacts", 0);
            if (!prefs.getBoolean("bugfix_1_corruptedNormalization", false)) {
                Cursor cursor = db.query(false, "Contacts", new String[]{"original_number", "normalized_number"}, null, null, null, null, "rowid", null);
                if (cursor != null) {
                    List<ContentValues> corruptedRows = new ArrayList<>();
                    try {
                        if (cursor.getCount() > 0) {
                            int originalNumberIndex = cursor.getColumnIndexOrThrow("original_number");
                            int normalizedIndex = cursor.getColumnIndexOrThrow("normalized_number");
                            com.google.i18n.phonenumbers.Phonenumber.PhoneNumber number = new com.google.i18n.phonenumbers.Phonenumber.PhoneNumber();
                            while (cursor.moveToNext()) {
                                String originalNumber = cursor.getString(originalNumberIndex);
                                String normalizedNumber = cursor.getString(normalizedIndex);
                                String parsedNormalizedNumber;
                                String parsedFormattedNumber;
                                if (parseNumber(originalNumber, number)) {
                                    parsedNormalizedNumber = phoneUtil.format(number, com.google.i18n.phonenumbers.PhoneNumberUtil.PhoneNumberFormat.E164);
                                    parsedFormattedNumber = phoneUtil.format(number, com.google.i18n.phonenumbers.PhoneNumberUtil.PhoneNumberFormat.NATIONAL);
                                    number.clear();
                                } else {
                                    parsedFormattedNumber = originalNumber;
                                    parsedNormalizedNumber = originalNumber;
                                }
                                // Rows are rewritten only when recomputing from original_number
                                // gives a different E.164 form than the stored one.
                                if (!parsedNormalizedNumber.equals(normalizedNumber)) {
                                    ContentValues row = new ContentValues();
                                    row.put("original_number", originalNumber);
                                    row.put("normalized_number", parsedNormalizedNumber);
                                    row.put("formatted_number", parsedFormattedNumber);
                                    corruptedRows.add(row);
                                }
                            }
                        }
                    } finally {
                        cursor.close();
                    }
                    if (!corruptedRows.isEmpty()) {
                        db.beginTransaction();
                        try {
                            for (ContentValues corruptedRow : corruptedRows) {
                                String[] whereArgs = new String[]{corruptedRow.getAsString("original_number")};
                                // The key is moved out of the values into whereArgs, so the update
                                // changes only the two number columns.
                                corruptedRow.remove("original_number");
                                db.update("Contacts", corruptedRow, originalNumberWhere, whereArgs);
                            }
                            db.setTransactionSuccessful();
                        } finally {
                            db.endTransaction();
                        }
                        // Changed normalized numbers can change carrier grouping, so a deferred
                        // carrier pass follows; it returns at once if another pass holds the lock.
                        loadCarriers(db, true, false, null);
                    }
                }
                // commit() writes the flag synchronously, before the database work continues.
                prefs.edit().putBoolean("bugfix_1_corruptedNormalization", true).commit();
            }
        }
    }

    /**
     * Executes the stored UPDATE once, after VersionChecker reports version 65 as seen; the
     * preference flag stops it from running again.
     */
    private void runOnCreateHook(SQLiteDatabase db) {
        Context context = getContext();
        if (VersionChecker.isVersionSeen(context, 65)) {
            SharedPreferences prefs = context.getSharedPreferences("Contacts", 0);
            if (!prefs.getBoolean("bugfix_1_incorrectEntriesForZong311Numbers", false)) {
                db.execSQL(zongFixSql);
                prefs.edit().putBoolean("bugfix_1_incorrectEntriesForZong311Numbers", true).commit();
            }
        }
    }


    /**
     * Runs one blocking carrier pass per start on the IntentService worker thread, keeping the
     * device awake from start() until the pass ends.
     */
    public static class LoadCarriersService extends IntentService {
        static void start(Context ctx) {
            // The wake lock is taken before startService, so the device cannot sleep between the
            // request and onHandleIntent.
            acquireWakeLock(ctx);
            ctx.startService(new Intent(ctx, LoadCarriersService.class));
        }

        private UsageDatabase databaseHelper;
        private static PowerManager.WakeLock wakeLock;

        private static void acquireWakeLock(Context ctx) {
            if (wakeLock == null) {
                wakeLock = WakeLocks.newWakeLock(ctx, "LoadCarriersService");
                // Reference counted: each acquire needs its own release.
                wakeLock.setReferenceCounted(true);
            }
            wakeLock.acquire();
        }

        private static void releaseWakeLock() {
            PowerManager.WakeLock wakeLock = LoadCarriersService.wakeLock;
            // The isHeld check avoids releasing a lock with no outstanding acquire, which a
            // reference-counted wake lock rejects with an exception.
            if (!wakeLock.isHeld()) {
                return;
            }
            wakeLock.release();
        }

        public LoadCarriersService() {
            super("LoadCarriersService");
            // If the process dies mid-pass, the intent is delivered again, so the carrier pass is
            // retried.
            setIntentRedelivery(true);
        }

        @Override
        public void onCreate() {
            super.onCreate();
            this.databaseHelper = UsageDatabase.getInstance(this);
        }

        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            // Flag bit 1 is START_FLAG_REDELIVERY. A redelivered intent arrives in a new process
            // where the static wake lock is gone, so it is acquired again. A start that did not
            // come through start() finds the lock unheld: any alarm with an equal service
            // PendingIntent is canceled and the lock is taken.
            if ((flags & 1) == 1) {
                acquireWakeLock(this);
            } else if (wakeLock == null || !wakeLock.isHeld()) {
                ((AlarmManager) getSystemService("alarm")).cancel(PendingIntent.getService(this, 0, new Intent(this, LoadCarriersService.class), 0));
                acquireWakeLock(this);
            }
            return super.onStartCommand(intent, flags, startId);
        }

        @Override
        protected void onHandleIntent(Intent intent) {
            try {
                // The blocking lock() waits for any running pass before this one starts.
                this.databaseHelper.contactsTable.lock.lock();
                try {
                    // Disabled before the pass; a lookup that again cannot resolve its host
                    // enables it again.
                    ConnectivityChangeReceiver.setEnabled(this, false);
                    // holdingLock true leaves unlocking to the finally below, and deferWrites
                    // false runs any remote lookup here on the service thread.
                    this.databaseHelper.contactsTable.loadCarriers(this.databaseHelper.getRawWritableDatabase(), false, true, null);
                } finally {
                    this.databaseHelper.contactsTable.lock.unlock();
                }
            } finally {
                releaseWakeLock();
            }
        }
    }

    /**
     * Enabled and disabled at runtime through the package manager, so connectivity broadcasts
     * reach it only while a retry is pending.
     */
    public static class ConnectivityChangeReceiver extends BroadcastReceiver {
        private static ComponentName componentName(Context ctx) {
            return new ComponentName(ctx, ConnectivityChangeReceiver.class);
        }

        static void setEnabled(Context ctx, boolean enable) {
            // State 1 enables and 2 disables the component. Flag 1 is DONT_KILL_APP, so the change
            // does not stop the running app.
            ctx.getPackageManager().setComponentEnabledSetting(componentName(ctx), enable ? 1 : 2, 1);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            NetworkInfo network = ((ConnectivityManager) context.getSystemService("connectivity")).getActiveNetworkInfo();
            // Acts only on a connected active network; the service is started once and the
            // receiver then disables itself until the next failed lookup.
            if (network != null && network.isConnected()) {
                LoadCarriersService.start(context);
                context.getPackageManager().setComponentEnabledSetting(new ComponentName(context, ConnectivityChangeReceiver.class), 2, 1);
            }
        }
    }
}
