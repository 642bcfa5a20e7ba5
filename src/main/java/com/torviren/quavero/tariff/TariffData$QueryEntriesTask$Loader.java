package com.torviren.quavero.tariff;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.location.Address;
import android.text.format.DateUtils;

import com.torviren.quavero.database.AddressProvider;
import com.torviren.quavero.database.UsageDatabase;
import com.torviren.quavero.tariff.billentries.BillEntry;
import com.torviren.quavero.tariff.billentries.BillEntryCall;
import com.torviren.quavero.tariff.billentries.BillEntryData;
import com.torviren.quavero.tariff.billentries.BillEntrySms;
import com.torviren.quavero.util.MiscUtils;
import com.torviren.quavero.util.SqlSelectBuilder;
import com.torviren.quavero.util.Constants;
import com.torviren.quavero.util.BackgroundTask;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Queries calls, SMS and mobile data for one query task, from minDate inclusive to maxDate
 * exclusive. The result holds three lists (calls, SMS, data), or is an empty array when nothing
 * was found. It is null when the thread was interrupted.
 */
class TariffData$QueryEntriesTask$Loader extends BackgroundTask<Long, Void, List<BillEntry>[]> {

        /**
         * Counts rows before maxDate in all three tables, with table names filled in calls, SMS,
         * bytes order. A zero total returns early, before the per-range queries run.
         */
        private static final String QUERY_TOTAL_ENTRIES_COUNT_FORMAT = "SELECT " +
                "(SELECT COUNT(*) FROM %s WHERE date < ?) + " +
                "(SELECT COUNT(*) FROM %s WHERE date < ?) + " +
                "(SELECT COUNT(*) FROM %s WHERE date < ?)";
        private MobileDataHandler mobileDataHandler;
        final TariffData$QueryEntriesTask queryTask;
        private final Context context;
        TariffData$QueryEntriesTask$Loader(TariffData$QueryEntriesTask queryTask, Context context) {
            this.queryTask = queryTask;
            this.context = context.getApplicationContext();
            // The executor is created lazily with a single thread. That thread times out when
            // idle, so none stays alive between queries.
            if (TariffData$QueryEntriesTask.executor == null) {
                TariffData$QueryEntriesTask.executor = new ThreadPoolExecutor(1, 1, 1L,
                        TariffData.LOADER_THREADS_KEEP_ALIVE_TIME_UNIT, new TariffData$QueryEntriesTask$WorkQueue());
                TariffData$QueryEntriesTask.executor.allowCoreThreadTimeOut(true);
            }
            TariffData$QueryEntriesTask$WorkQueue queue =
                    (TariffData$QueryEntriesTask$WorkQueue) TariffData$QueryEntriesTask.executor.getQueue();
            // queue.queryTask names this query task only while executeOnExecutor submits the work.
            // It is reset to null once that call returns.
            queue.queryTask = queryTask;
            // The handler must exist before execution, because onPreExecute calls checkMobileData
            // on it.
            mobileDataHandler = new MobileDataHandler(context, queryTask.minDate, queryTask.maxDate, queryTask.id);
            executeOnExecutor(TariffData$QueryEntriesTask.executor, queryTask.minDate, queryTask.maxDate);
            queue.queryTask = null;
        }

        @Override
        protected void onPreExecute() {
            // The query task points at this loader from here until onPostExecute.
            queryTask.loader = this;
            mobileDataHandler.checkMobileData();
        }

        @Override
        protected void onPostExecute(List<BillEntry>[] billEntries) {
            queryTask.loader = null;
            mobileDataHandler.completeDataInsertion();
            // Only the models task with the same id in each package gets the result. Its listeners
            // and its subtasks' listeners learn whether there are entries, and then the task runs
            // with them.
            queryTask.resultSet = billEntries;
            if (TariffData.mTariffData != null) {
                for (TariffData tariffData : TariffData.getPackagesList()) {
                    for (TariffData$LoadModelsTask task : tariffData.tasks) {
                        if (task.id != queryTask.id) continue;
                        for (TariffData$OnModelsLoadListener listener : task.listeners) {
                            listener.onEntriesQueried(billEntries.length > 0);
                        }
                        for (TariffData$LoadModelsTask$Task detailsTask : task.tasks) {
                            for (TariffData$OnModelsLoadListener listener : detailsTask.listeners) {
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
         * Saves either 2G alone or 3G and 4G together for this query id, in every package.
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
            // An empty array, not null, marks "no entries". null is used for interruption.
            if (totalEntriesCount == 0) {
                return new List[0];
            }

            // Calls count only if incoming or outgoing with a duration above zero, in ascending
            // date order.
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

            // A 2G share of at least half saves the type as 2G. For example, 3 of 6 rows is 50%,
            // so 2G, while 2 of 6 is 33%, so 3G/4G. No byte rows means nothing is saved.
            int slowEntries = networkTypeQueryBuilder.query(database).getCount();
            int totalEntries = billUsageQueryBuilder.query(database).getCount();
            if (totalEntries > 0) {
                saveNetworkType((slowEntries * 100.0 / totalEntries) >= 50);
            }

            List<BillEntry> callEntries = generateEntriesFromCalls(callsQueryBuilder.query(database));

            // Interruption is checked between stages, and partial results are dropped by returning
            // null.
            if (Thread.interrupted()) {
                return null;
            }

            List<BillEntry> smsEntries = generateEntriesFromSMS(smsQueryBuilder.query(database));

            if (Thread.interrupted()) {
                return null;
            }

            List<BillEntry> dataEntries;
            // Entries from the handler replace the stored byte rows. The network type is then
            // saved again from the handler's stored type, overriding the share-based value.
            if (mobileDataHandler.shouldGenerateEnteries()) {
                dataEntries = mobileDataHandler.generateNewDataEntries();
                saveNetworkType(MobileDataHandler.getMobileDataNetworkType(context).equals("2G"));
            } else {
                dataEntries = generateEntriesFromData(billUsageQueryBuilder.query(database));
            }

            if (Thread.interrupted()) {
                return null;
            }

            // If any list is non-empty, all three are returned. If all are empty, the result is an
            // empty array.
            return (callEntries != null && !callEntries.isEmpty()
                    || smsEntries != null && !smsEntries.isEmpty()
                    || dataEntries != null && !dataEntries.isEmpty())
                    ? new List[]{callEntries, smsEntries, dataEntries} : new List[0];
        }

        private List<BillEntry> generateEntriesFromCalls(Cursor c) {
            try {
                // A null cursor gives an empty list. The cursor is closed in every case, including
                // on interruption.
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
         * Merges byte rows into groups. A row joins the group while its date is less than an hour
         * past the group's first row, and the entry is dated at the last merged row. For example,
         * rows at 10:00, 10:20 and 10:59 give one entry dated 10:59, and a row at 11:00 starts a
         * new group. The first row of a group adds bytes and date only, so a single-row group has
         * an unknown network and a null address.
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
                        // This inner loop leaves the cursor on the row that starts the next group,
                        // or past the last row, which the outer condition checks.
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
