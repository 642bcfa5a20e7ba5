/*
 * Counts sent and received SMS together for a date range and binds those counts to list rows,
 * contact rows and carrier views. Each build method turns the range into start and end millisecond
 * strings and composes SQL against the usage database's SMS table through SqlSelectBuilder. The
 * matching bind method reads the result columns by name at the cursor's current row. The code
 * treats type 1 as received and type 2 as sent. One shared instance comes from getInstance, and
 * the parcel form carries no fields.
 */
package com.torviren.quavero.filters.smsfilters;

import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.View;

import com.torviren.quavero.DataRange;
import com.torviren.quavero.R;
import com.torviren.quavero.database.DbTable;
import com.torviren.quavero.database.JoinType;
import com.torviren.quavero.database.UsageDatabase;
import com.torviren.quavero.phone.ChartViewHolder;
import com.torviren.quavero.phone.PhoneFragment;
import com.torviren.quavero.queries.RawQuery;
import com.torviren.quavero.sms.ContactViewHolder;
import com.torviren.quavero.sms.NetworkViewHolder;
import com.torviren.quavero.sms.SmsRowHolder;
import com.torviren.quavero.util.PicassoLoader;
import com.torviren.quavero.util.SqlSelectBuilder;
import com.torviren.quavero.util.ViewUtils;
import com.squareup.picasso.Picasso;

import java.util.Locale;

public class CombinedFilter extends Filter {
    /**
     * writeToParcel writes nothing and the Parcel constructor reads nothing, so a parcel carries
     * no filter state.
     */
    public static final Parcelable.Creator<Filter> CREATOR = new CombinedFilterCreator();
    /**
     * Created on the first getInstance call and returned by every later call.
     */
    private static CombinedFilter instance;

    public static CombinedFilter getInstance() {
        if (instance == null) {
            instance = new CombinedFilter();
        }
        return instance;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    /**
     * Reads nothing, to match writeToParcel; it builds a new object, separate from the one
     * getInstance returns.
     */
    CombinedFilter(Parcel in) {
    }

    // make private constructor
    private CombinedFilter() {
    }

    /**
     * Produces one row per normalized number. totalSms counts all type 1 and type 2 messages in
     * the range, and totalInnerQuery is that number's type 1 count. Rows are ordered by totalSms,
     * highest first, and cut to limit.
     */
    @Override
    public SqlSelectBuilder buildMessageQuery(Context context, DataRange interval,
                                              int limit) {
        // Every date filter below takes start as inclusive and end as exclusive.
        String timeStart = Long.toString(interval.getStartMillis(context));
        String timeEnd = Long.toString(interval.getEndMillis(context));

        DbTable smsTable = UsageDatabase.getInstance(context).smsTable;

        // Type 1 count per number in the range, exposed as uriOrNumber and totalInnerQuery so the
        // outer query can join on them.
        String innerQuery = SqlSelectBuilder.create()
                .addColumn(String.format(Locale.US, "%s AS %s", "normalized_number", "uriOrNumber"))
                .addColumn(String.format("COUNT(*) AS %s", "totalInnerQuery"))
                .fromTable(smsTable)
                .whereEquals("type", 1).and().whereGreaterOrEqual("date", timeStart)
                .and().whereLessThan("date", timeEnd)
                .groupBy("uriOrNumber").toString();

        // The alias text turns the FROM clause into the SMS table left-joined to the inner counts
        // on the number. The inner query has one row per number, so the join adds a column without
        // duplicating rows. A number with no type 1 messages gets NULL for totalInnerQuery.
        // Example: 3 type 1 and 2 type 2 messages give totalSms 5 and totalInnerQuery 3.
        DbTable workingTable = smsTable.alias(String.format("%s %s (%s) %s", smsTable, JoinType.LEFT_JOIN, innerQuery,
                String.format(Locale.US, "ON %s = %s", "uriOrNumber", "normalized_number")));

        // Bare columns such as display_name and lookup_uri come from one row of each number's
        // group, as SQLite does in an aggregate query.
        return SqlSelectBuilder.create().addColumn("_id").addColumn("display_name").addColumn("lookup_uri").addColumn("normalized_number")
                .addColumn("carrier_name").addColumn(String.format("COUNT(*) AS totalSms"))
                .addColumn("type").addColumn("photo_id").addColumn("totalInnerQuery")
                .fromTable(workingTable).whereGreaterOrEqual("date", timeStart).and().whereLessThan("date", timeEnd)
                .and().openGroup().whereEquals("type", 1).or().whereEquals("type", 2).closeGroup()
                .groupBy("normalized_number").orderByRaw("totalSms DESC").limit(limit);
    }

    /**
     * Type code 2 for this filter; ReceivedFilter returns 0.
     */
    @Override
    public int getType() {
        return 2;
    }

    @Override
    public void bindRow(final Context context, SmsRowHolder row, Cursor statCursor) {
        // Without a context no resources can be read, so the row is left as it was.
        if (context == null) {
            return;
        }

        ViewUtils.bindName(row.nameView, statCursor);
        ViewUtils.bindNumber(row.numberView, statCursor);
        // Example: totalSms 5 and totalInnerQuery 3 give totalSent 2 and progress 0.4 for the
        // contact image.
        int totalSms = statCursor.getInt(statCursor.getColumnIndex("totalSms"));
        int totalLogs = statCursor.getInt(statCursor.getColumnIndex("totalInnerQuery"));
        int totalSent = totalSms - totalLogs;
        float progress = (float) totalSent / totalSms;
        if (Float.isNaN(progress)) { // NaN because total Logs and total sms are 0
            progress = 0;
        }

        row.contactImage.setProgress(progress);

        // durationView shows the type 1 count and countView shows the derived sent count. Each is
        // passed to the plural resource as both the quantity and the format argument.
        row.durationView.setText(context.getResources().getQuantityString(R.plurals.messages, totalLogs, totalLogs));
        row.countView.setText(context.getResources().getQuantityString(R.plurals.messages, totalSent, totalSent));

        final PhoneFragment.TopContact topContact = PhoneFragment.TopContact.fromCursor(statCursor);

        // Every view is set visible on purpose. ReceivedFilter's bindRow hides countView and
        // typeView on the same holder type, so leaving their visibility alone could keep them
        // hidden.
        row.durationView.setVisibility(View.VISIBLE);
        row.dateView.setVisibility(View.VISIBLE);
        row.countView.setVisibility(View.VISIBLE);
        row.typeView.setVisibility(View.VISIBLE);
        row.nameView.setVisibility(View.VISIBLE);

        row.contactImage.setOnClickListener(new CombinedFilterClickListener(this, context, topContact));

        String lookupUri = statCursor.getString(statCursor.getColumnIndex("lookup_uri"));
        PicassoLoader.loadCircular(Picasso.with(context), row.contactImage, lookupUri);
    }

    @Override
    public void bindContactRow(Context c, Cursor statCursor, ContactViewHolder view) {
        String name;
        // Falls back to the normalized number when display_name is null or empty, since
        // TextUtils.isEmpty treats both cases alike.
        String displayName = statCursor.getString(statCursor.getColumnIndex("display_name"));
        if (TextUtils.isEmpty(displayName)) {
            name = statCursor.getString(statCursor.getColumnIndex("normalized_number"));
        } else {
            name = displayName;
        }

        // Same split as bindRow: sent is the total minus the type 1 count. For example, 7 total
        // and 4 type 1 give 3 sent, and both counts are shown.
        int totalSms = statCursor.getInt(statCursor.getColumnIndex("totalSms"));
        int totalLogs = statCursor.getInt(statCursor.getColumnIndex("totalInnerQuery"));
        int totalSent = totalSms - totalLogs;

        view.name.setText(name);
        view.received.setText(c.getResources().getQuantityString(R.plurals.messages, totalLogs, totalLogs));
        view.sent.setText(c.getResources().getQuantityString(R.plurals.messages, totalSent, totalSent));
        view.received.setVisibility(View.VISIBLE);
        view.receivedLabel.setVisibility(View.VISIBLE);
        view.sent.setVisibility(View.VISIBLE);
        view.sentLabel.setVisibility(View.VISIBLE);

        String lookupUri = statCursor.getString(statCursor.getColumnIndex("lookup_uri"));
        PicassoLoader.loadCircular(Picasso.with(c), view.photo, lookupUri);

    }

    /**
     * Index 0 gives each carrier's share of type 1 and type 2 messages. Index 1 gives per-carrier,
     * per-type counts for the top carriers. The bind methods read durationSumPercentage and
     * carrier_name from the first, and carrier_name, type and totalSms from the second.
     */
    @Override
    public SqlSelectBuilder[] buildSummaryQueries(Context context, DataRange range, int limit) {
        String timeStart = Long.toString(range.getStartMillis(context));
        String timeEnd = Long.toString(range.getEndMillis(context));

        UsageDatabase usageDatabase = UsageDatabase.getInstance(context);

        // message count per carrier
        SqlSelectBuilder carrierCountQuery = SqlSelectBuilder.create()
                .addColumn("_id").addColumn("carrier_name").addColumn("date")
                .addColumn(String.format("COUNT(*) AS %s", "durationSum"))
                .fromTable(usageDatabase.smsTable).whereIsNotNull("carrier_name")
                .and().whereGreaterOrEqual("date", timeStart).and().whereLessThan("date", timeEnd).and()
                .openGroup().whereEquals("type", 1).or().whereEquals("type", 2)
                .closeGroup().groupBy("carrier_name")
                .havingGreaterThan("durationSum", 0);

        // Scalar subquery with the same conditions as carrierCountQuery but no grouping,
        // so every carrier's fraction shares one denominator.
        String sqlTotalDurations = SqlSelectBuilder.create()
                .addColumn("COUNT(*)").fromTable(usageDatabase.smsTable).whereIsNotNull("carrier_name")
                .and().whereGreaterOrEqual("date", timeStart).and().whereLessThan("date", timeEnd).and()
                .openGroup().whereEquals("type", 1).or().whereEquals("type", 2).closeGroup()
                .toString();

        // Reads carrierCountQuery as a derived table and divides each carrier's count by the
        // shared total; the 1.0 forces real division in SQLite. Example: counts of 30 and 10 give
        // 0.75 and 0.25. The outer date test applies to the date column carried out of
        // carrierCountQuery, whose rows already lie in the range.
        SqlSelectBuilder carrierPercentageQuery = SqlSelectBuilder.create().addColumn("_id")
                .addColumn("carrier_name")
                .addColumn("durationSum")
                .addColumn(String.format("%s * 1.0 / (%s) AS %s", "durationSum", sqlTotalDurations, "durationSumPercentage"))
                .fromTable(usageDatabase.smsTable
                        .alias(String.format("(%s)", carrierCountQuery.toString()))
                ).whereGreaterOrEqual("date", timeStart).and()
                .whereLessThan("date", timeEnd).groupBy("carrier_name")
                .orderByRaw("durationSum DESC").limit(limit);

        // carriers with the most messages
        String topCarriers = SqlSelectBuilder.create()
                .addColumn("carrier_name")
                .addColumn(String.format("COUNT(*) AS %s", "topNetworks"))
                .fromTable(usageDatabase.smsTable).whereIsNotNull("carrier_name")
                .and().whereGreaterOrEqual("date", timeStart).and().whereLessThan("date", timeEnd)
                .and().openGroup().whereEquals("type", 1).or().whereEquals("type", 2).closeGroup()
                .groupBy("carrier_name").orderByRaw("topNetworks DESC").limit(limit)
                .toString();

        // Distinct top carrier names, used as the IN list below. The carrier_name IS NOT NULL test
        // in topCarriers keeps NULL out of this list.
        String topCarrierNames = SqlSelectBuilder.create()
                .addColumn(String.format("DISTINCT %s ", "carrier_name"))
                .fromTable(usageDatabase.smsTable.alias(String.format("(%s)", topCarriers))).toString();

        // sent and received message counts per top carrier
        SqlSelectBuilder carrierSentAndReceivedCountQuery = SqlSelectBuilder.create()
                .addColumn("COUNT(*) AS totalSms")
                .addColumn("type")
                .addColumn("carrier_name")
                .fromTable(usageDatabase.smsTable)
                .whereGreaterOrEqual("date", timeStart)
                .and()
                .whereLessThan("date", timeEnd)
                .and()
                .whereIn("carrier_name", topCarrierNames)
                .and()
                .openGroup().whereEquals("type", 1).or().whereEquals("type", 2).closeGroup()
                .groupBy("carrier_name").groupBy("type")
                .orderByRaw("totalSms DESC")
                .limit(limit * 2);

        // The second query returns up to two rows per carrier, one for each type, which is why it
        // is limited to limit * 2. A limit of 3 allows 6 rows.
        return new SqlSelectBuilder[]{carrierPercentageQuery, carrierSentAndReceivedCountQuery};
    }

    /**
     * The percentage is the stored fraction times 100, rounded, so 0.746 becomes 75.
     */
    @Override
    public void bindNetworkItem(Context context, ChartViewHolder holder, Cursor summaryCursor, Cursor totalsCursor) {
        int percentage = Math.round(summaryCursor.getFloat(summaryCursor.getColumnIndex("durationSumPercentage")) * 100);
        String carrier = summaryCursor.getString(summaryCursor.getColumnIndex("carrier_name"));
        int totalSent = 0;
        int totalReceived = 0;
        // Scans totalsCursor from its first row on every call and keeps only the counts for this
        // carrier. The cursor is left past its last row. A null or empty cursor leaves both counts
        // at 0.
        if (totalsCursor != null && totalsCursor.moveToFirst()) {
            do {
                String sent_received = totalsCursor.getString(totalsCursor.getColumnIndex("carrier_name"));
                if (carrier.equals(sent_received)) {
                    int type = totalsCursor.getInt(totalsCursor.getColumnIndex("type"));
                    if (type == 1) {
                        totalReceived = totalsCursor.getInt(totalsCursor.getColumnIndex("totalSms"));
                    } else if (type == 2) {
                        totalSent = totalsCursor.getInt(totalsCursor.getColumnIndex("totalSms"));
                    }
                }
            } while (totalsCursor.moveToNext());
        }


        holder.donutChart.setPrimaryCenterText(Integer.toString(percentage));
        holder.donutChart.setSecondaryCenterText(carrier.toUpperCase(Locale.US));

        holder.outgoingText.setText(Integer.toString(totalSent));
        holder.incomingText.setText(Integer.toString(totalReceived));

        // A zero total is replaced by 1, so progress comes out 0 instead of NaN. Example: 2 sent
        // and 6 received give 0.25.
        int total = (totalSent + totalReceived);
        if (total == 0) {
            total = 1;
        }
        float progress = (float) totalSent / total;
        holder.donutChart.setProgress(progress);
        // The legend stays visible because both directions are shown; ReceivedFilter hides it.
        holder.details.setVisibility(View.VISIBLE);
        holder.legend.setVisibility(View.VISIBLE);
    }

    /**
     * Uses the same carrier lookup as bindNetworkItem but writes into text views instead of a
     * chart, with both sent and received visible.
     */
    @Override
    public void bindNetworkSummary(Context context, NetworkViewHolder holder, Cursor summaryCursor, Cursor totalsCursor) {
        int percentage = Math.round(summaryCursor.getFloat(summaryCursor.getColumnIndex("durationSumPercentage")) * 100);
        String carrier = summaryCursor.getString(summaryCursor.getColumnIndex("carrier_name"));

        int totalSent = 0;
        int totalReceived = 0;
        if (totalsCursor != null && totalsCursor.moveToFirst()) {
            do {
                String sent_received = totalsCursor.getString(totalsCursor.getColumnIndex("carrier_name"));
                if (carrier.equals(sent_received)) {
                    int type = totalsCursor.getInt(totalsCursor.getColumnIndex("type"));
                    if (type == 1) {
                        totalReceived = totalsCursor.getInt(totalsCursor.getColumnIndex("totalSms"));
                    } else if (type == 2) {
                        totalSent = totalsCursor.getInt(totalsCursor.getColumnIndex("totalSms"));
                    }
                }
            } while (totalsCursor.moveToNext());
        }

        holder.percentage.setText(Integer.toString(percentage));
        holder.name.setText(carrier.toUpperCase(Locale.US));
        holder.sent.setText(Integer.toString(totalSent));
        holder.received.setText(Integer.toString(totalReceived));
        holder.received.setVisibility(View.VISIBLE);
        holder.receivedLabel.setVisibility(View.VISIBLE);
        holder.sent.setVisibility(View.VISIBLE);
        holder.sentLabel.setVisibility(View.VISIBLE);
    }

    /**
     * Counts type 1 and type 2 messages per local hour of day and per type. date is in
     * milliseconds, so it is divided by 1000 for the unixepoch modifier, and '%H' yields a
     * two-digit hour from 00 to 23. The bounds are bound as selection arguments.
     */
    @Override
    public SqlSelectBuilder buildSummaryQuery(Context context, DataRange range) {
        UsageDatabase usageDatabase = UsageDatabase.getInstance(context);
        return RawQuery.newQuery().setRawSql("SELECT count(*) as value, STRFTIME('%H', date / 1000, 'unixepoch', 'localtime') AS hour, type FROM SMS " +
                "where (type = 1 OR type = 2) AND date >= ? AND date < ? group by hour, type;")
                .setSelectionArgs(new String[]{Long.toString(range.getStartMillis(context)), Long.toString(range.getEndMillis(context))})
                .fromTable(usageDatabase.smsTable);
    }
}
