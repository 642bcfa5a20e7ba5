/*
 * Limits the SMS statistics to type 1 messages, which the code treats as received, but still reads
 * sent counts where a ratio or chart uses them. Contacts are keyed by lookupExpression, so the
 * message query groups and joins on the same key. Build methods compose queries over the usage
 * database's SMS table for a date range. The bind methods read the resulting columns by name at
 * the cursor's current row, show received figures and hide the sent views. One shared instance
 * comes from getInstance, and the parcel form holds no fields.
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

/**
 * A filter that filters only messages received
 */
public class ReceivedFilter extends Filter {
    public static final Parcelable.Creator<Filter> CREATOR = new ReceivedFilterCreator();
    /**
     * Yields lookup_uri when it is non-null, and normalized_number when both lookup_uri and
     * display_name are NULL. It serves as the inner grouping column and on the outer side of the
     * join, so both sides compare values of the same form.
     */
    private static final String lookupExpression = String.format(Locale.US, "CASE WHEN IFNULL(%s, %s) IS NULL THEN %s ELSE %s END", "lookup_uri", "display_name", "normalized_number", "lookup_uri");
    /**
     * Created on the first getInstance call and reused after that.
     */
    private static ReceivedFilter instance;

    public static ReceivedFilter getInstance() {
        if (instance == null) {
            instance = new ReceivedFilter();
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
     * Reads nothing, matching writeToParcel, which writes nothing; the result is a new object
     * apart from the shared instance.
     */
    ReceivedFilter(Parcel in) {
    }

    private ReceivedFilter() {
    }

    @Override
    public SqlSelectBuilder buildMessageQuery(Context context,
                                              DataRange interval, int limit) { // contacts ordered by received messages
        // Start is inclusive and end is exclusive in every date filter below.
        String timeStart = Long.toString(interval.getStartMillis(context));
        String timeEnd = Long.toString(interval.getEndMillis(context));

        DbTable smsTable = UsageDatabase.getInstance(context).smsTable;

        // Type 1 count per contact key in the range. HAVING keeps only keys with at least one such
        // message.
        String innerQuery = SqlSelectBuilder.create()
                .addColumn(String.format(Locale.US, "%s AS %s", lookupExpression, "uriOrNumber"))
                .addColumn(String.format("COUNT(*) AS %s", "totalInnerQuery"))
                .fromTable(smsTable)
                .whereEquals("type", 1).and().whereGreaterOrEqual("date", timeStart)
                .and().whereLessThan("date", timeEnd)
                .groupBy("uriOrNumber").havingGreaterThan("totalInnerQuery", 0).toString();

        // The alias text makes the FROM clause the SMS table left-joined to those counts, matching
        // each outer row's key to uriOrNumber. Keys with no match carry NULL in totalInnerQuery.
        DbTable workingTable = smsTable.alias(String.format("%s %s (%s) %s", smsTable, JoinType.LEFT_JOIN, innerQuery,
                String.format(Locale.US, "ON %s = %s", "uriOrNumber", lookupExpression)));

        // Counts type 1 and type 2 rows per key as totalSms and orders by the received count.
        // HAVING totalInnerQuery > 0 drops unmatched keys, because NULL > 0 is not true, so only
        // contacts with received messages remain. Example: 4 received and 1 sent give totalSms 5
        // and totalInnerQuery 4.
        return SqlSelectBuilder.create().addColumn("_id").addColumn("lookup_uri").addColumn("normalized_number")
                .addColumn("display_name").addColumn("carrier_name").addColumn(String.format("COUNT(*) AS totalSms"))
                .addColumn("type").addColumn("photo_id").addColumn("totalInnerQuery")
                .fromTable(workingTable).whereGreaterOrEqual("date", timeStart).and().whereLessThan("date", timeEnd)
                .and().openGroup().whereEquals("type", 1).or().whereEquals("type", 2).closeGroup()
                .groupBy(lookupExpression).orderByRaw(String.format("%s DESC", "totalInnerQuery"))
                .havingGreaterThan("totalInnerQuery", 0).limit(limit);
    }

    /**
     * Type code 0; CombinedFilter returns 2.
     */
    @Override
    public int getType() {
        return 0;
    }

    @Override
    public void bindRow(final Context c, SmsRowHolder row, Cursor statCursor) {

        ViewUtils.bindName(row.nameView, statCursor);
        ViewUtils.bindNumber(row.numberView, statCursor);

        // Progress is still the sent share even though only the received count is shown. Example:
        // totalSms 5 and totalInnerQuery 4 give 1 sent and progress 0.2.
        int totalSms = statCursor.getInt(statCursor.getColumnIndex("totalSms"));
        int totalLogs = statCursor.getInt(statCursor.getColumnIndex("totalInnerQuery"));
        int totalSent = totalSms - totalLogs;
        float progress = (float) totalSent / totalSms;
        if (Float.isNaN(progress)) { // NaN because total Logs and total sms are 0
            progress = 0;
        }

        row.contactImage.setProgress(progress); // progress for profile image

        // countView and typeView are hidden and the other views shown. CombinedFilter's bindRow
        // shows all of them, so each binding sets every view it relies on.
        row.durationView.setVisibility(View.VISIBLE);
        row.dateView.setVisibility(View.VISIBLE);
        row.countView.setVisibility(View.GONE);
        row.typeView.setVisibility(View.GONE);

        row.durationView.setText(c.getResources().getQuantityString(R.plurals.messages, totalLogs, totalLogs)); // number of received messages
        row.nameView.setVisibility(View.VISIBLE);

        // The contact at this row is given to the click listener together with this filter and the
        // context.
        final PhoneFragment.TopContact topContact = PhoneFragment.TopContact.fromCursor(statCursor);
        row.contactImage.setOnClickListener(new ReceivedFilterClickListener(this, c, topContact));

        String lookupUri = statCursor.getString(statCursor.getColumnIndex("lookup_uri"));
        PicassoLoader.loadCircular(Picasso.with(c), row.contactImage, lookupUri); // loading profile from lookup uri into ImageView
    }

    @Override
    public void bindContactRow(Context c, Cursor statCursor, ContactViewHolder view) {
        String name;
        String displayName = statCursor.getString(statCursor.getColumnIndex("display_name"));
        if (TextUtils.isEmpty(displayName)) {
            name = statCursor.getString(statCursor.getColumnIndex("normalized_number"));
        } else {
            name = displayName;
        }

        // Despite the local name, this is the received count. The sent views are hidden below.
        int totalSms = statCursor.getInt(statCursor.getColumnIndex("totalInnerQuery"));

        view.name.setText(name);
        view.received.setText(c.getResources().getQuantityString(R.plurals.messages, totalSms, totalSms)); // no of received messages
        view.received.setVisibility(View.VISIBLE);
        view.receivedLabel.setVisibility(View.VISIBLE);
        view.sent.setVisibility(View.GONE);
        view.sentLabel.setVisibility(View.GONE);

        String lookupUri = statCursor.getString(statCursor.getColumnIndex("lookup_uri"));
        PicassoLoader.loadCircular(Picasso.with(c), view.photo, lookupUri);
    }

    @Override
    public SqlSelectBuilder[] buildSummaryQueries(Context context, DataRange range, int limit) { // gives carrier ordered whose message received is most
        String timeStart = Long.toString(range.getStartMillis(context));
        String timeEnd = Long.toString(range.getEndMillis(context));

        UsageDatabase usageDatabase = UsageDatabase.getInstance(context);

        // received message count per carrier
        SqlSelectBuilder carrierCountQuery = SqlSelectBuilder.create()
                .addColumn("_id").addColumn("carrier_name").addColumn("date")
                .addColumn(String.format("COUNT(*) AS %s", "durationSum"))
                .fromTable(usageDatabase.smsTable).whereIsNotNull("carrier_name").and()
                .whereGreaterOrEqual("date", timeStart).and().whereLessThan("date", timeEnd).and()
                .whereEquals("type", 1)
                .groupBy("carrier_name").havingGreaterThan("durationSum", 0);

        // Scalar total of type 1 messages with a carrier in the range. It uses carrierCountQuery's
        // conditions without grouping, so every carrier's share has one denominator. Example: 12
        // and 4 received give 0.75 and 0.25.
        String sqlTotalDurations = SqlSelectBuilder.create()
                .addColumn("COUNT(*)")
                .fromTable(usageDatabase.smsTable)
                .whereIsNotNull("carrier_name")
                .and().whereGreaterOrEqual("date", timeStart).and().whereLessThan("date", timeEnd).and()
                .whereEquals("type", 1)
                .toString();

        // Reads the grouped counts as a derived table. Its date test applies to the date column
        // carried out of carrierCountQuery, whose rows are already in range.
        SqlSelectBuilder carrierPercentageQuery = SqlSelectBuilder.create().addColumn("_id")
                .addColumn("carrier_name")
                .addColumn("durationSum") // total messages for a carrier
                .addColumn(String.format("%s * 1.0 / (%s) AS %s", "durationSum", sqlTotalDurations, "durationSumPercentage")) // multiplied by 1.0 for floating-point division
                .fromTable(usageDatabase.smsTable
                        .alias(String.format("(%s)", carrierCountQuery.toString()))
                ).whereGreaterOrEqual("date", timeStart).and()
                .whereLessThan("date", timeEnd).groupBy("carrier_name")
                .orderByRaw("durationSum DESC").limit(limit);

        // carriers with the most received messages
        String topCarriers = SqlSelectBuilder.create()
                .addColumn("carrier_name")
                .addColumn(String.format("COUNT(*) AS %s", "topNetworks"))
                .fromTable(usageDatabase.smsTable)
                .whereIsNotNull("carrier_name")
                .and().whereGreaterOrEqual("date", timeStart).and().whereLessThan("date", timeEnd)
                .and().whereEquals("type", 1)
                .groupBy("carrier_name")
                .orderByRaw("topNetworks DESC")
                .limit(limit)
                .toString();

        // to get distinct carriers from top carriers
        String topCarrierNames = SqlSelectBuilder.create()
                .addColumn(String.format("DISTINCT %s ", "carrier_name"))
                .fromTable(usageDatabase.smsTable.alias(String.format("(%s)", topCarriers)))
                .toString();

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

        // The second query returns up to two rows per carrier, one for each type, hence limit * 2;
        // a limit of 5 allows 10 rows.
        return new SqlSelectBuilder[]{carrierPercentageQuery, carrierSentAndReceivedCountQuery};
    }

    /**
     * The center shows the rounded received percentage, so 0.333 shows as 33. Sent and received
     * counts fill the text views, and the legend is hidden.
     */
    @Override
    public void bindNetworkItem(Context context, ChartViewHolder holder, Cursor summaryCursor, Cursor totalsCursor) {
        int percentage = Math.round(summaryCursor.getFloat(summaryCursor.getColumnIndex("durationSumPercentage")) * 100);
        String carrier = summaryCursor.getString(summaryCursor.getColumnIndex("carrier_name"));
        int totalInbox = 0;
        int totalSent = 0;
        // Walks totalsCursor from the first row on each call and keeps the counts whose carrier
        // matches. The cursor ends past its last row. A null or empty cursor leaves both counts at
        // 0.
        if (totalsCursor != null && totalsCursor.moveToFirst()) {
            do {
                String sent_received = totalsCursor.getString(totalsCursor.getColumnIndex("carrier_name"));
                if (carrier.equals(sent_received)) {
                    int type = totalsCursor.getInt(totalsCursor.getColumnIndex("type"));
                    if (type == 1) {
                        totalInbox = totalsCursor.getInt(totalsCursor.getColumnIndex("totalSms"));
                    } else if (type == 2) {
                        totalSent = totalsCursor.getInt(totalsCursor.getColumnIndex("totalSms"));
                    }
                }
            } while (totalsCursor.moveToNext());
        }


        holder.donutChart.setPrimaryCenterText(Integer.toString(percentage));
        holder.donutChart.setSecondaryCenterText(carrier.toUpperCase(Locale.US));

        holder.outgoingText.setText(Integer.toString(totalSent));
        holder.incomingText.setText(Integer.toString(totalInbox));

        // A zero total becomes 1, so progress is 0 rather than NaN. Example: 3 sent and 9 received
        // give 0.25.
        int total = (totalSent + totalInbox);
        if (total == 0) {
            total = 1;
        }
        float progress = (float) totalSent / total; // sent percentage
        holder.donutChart.setProgress(progress);
        holder.details.setVisibility(View.VISIBLE);
        holder.legend.setVisibility(View.GONE);
    }

    /**
     * Same lookup as bindNetworkItem. The sent count is still written to its view, but that view
     * and its label are hidden, so only the received count and the share appear.
     */
    @Override
    public void bindNetworkSummary(Context context, NetworkViewHolder holder, Cursor summaryCursor, Cursor totalsCursor) {
        int percentage = Math.round(summaryCursor.getFloat(summaryCursor.getColumnIndex("durationSumPercentage")) * 100);
        String carrier = summaryCursor.getString(summaryCursor.getColumnIndex("carrier_name"));

        int totalRx = 0; // received
        int sent = 0;
        if (totalsCursor != null && totalsCursor.moveToFirst()) {
            do {
                String sent_received = totalsCursor.getString(totalsCursor.getColumnIndex("carrier_name"));
                if (carrier.equals(sent_received)) {
                    int type = totalsCursor.getInt(totalsCursor.getColumnIndex("type"));
                    if (type == 1) {
                        totalRx = totalsCursor.getInt(totalsCursor.getColumnIndex("totalSms"));
                    } else if (type == 2) {
                        sent = totalsCursor.getInt(totalsCursor.getColumnIndex("totalSms"));
                    }
                }
            } while (totalsCursor.moveToNext());
        }

        holder.percentage.setText(Integer.toString(percentage));
        holder.name.setText(carrier.toUpperCase(Locale.US)); // its carrier name
        holder.sent.setText(Integer.toString(sent));
        holder.received.setText(Integer.toString(totalRx)); // received sms count
        holder.received.setVisibility(View.VISIBLE);
        holder.receivedLabel.setVisibility(View.VISIBLE);
        holder.sent.setVisibility(View.GONE);
        holder.sentLabel.setVisibility(View.GONE);
    }

    /**
     * Only type 1 rows are counted, so each hour has at most one row. date is divided by 1000 to
     * get seconds for unixepoch, and '%H' gives the local hour from 00 to 23. The range bounds are
     * bound as arguments.
     */
    @Override
    public SqlSelectBuilder buildSummaryQuery(Context context, DataRange range) { // count of received messages by hour
        UsageDatabase usageDatabase = UsageDatabase.getInstance(context);
        return RawQuery.newQuery()
                .setRawSql("SELECT count(*) as value, STRFTIME('%H', date / 1000, 'unixepoch', 'localtime') AS hour, type FROM SMS " +
                        "where type = 1 AND date >= ? AND date < ? group by hour, type;")
                .setSelectionArgs(new String[]{Long.toString(range.getStartMillis(context)), Long.toString(range.getEndMillis(context))})
                .fromTable(usageDatabase.smsTable);
    }
}
