/*
 * Defines an SMS filter built around messages the user sent: it supplies the SQL for each screen
 * and binds the resulting cursor rows into contact, list and network views. buildMessageQuery
 * yields one row per contact, ranked by sent count, and bindRow and bindContactRow read that row
 * by column name. buildSummaryQueries returns two carrier queries whose cursors bindNetworkItem
 * and bindNetworkSummary read as a pair, and buildSummaryQuery counts sent messages by hour of
 * day. Every query bounds dates from the DataRange in milliseconds, with the start inclusive and
 * the end exclusive. The filter holds no state, so one shared instance serves, and parcelling
 * writes and reads nothing.
 */
package com.torviren.quavero.filters.smsfilters;

import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.Telephony.Sms;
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

public class SentFilter extends Filter {

    // Key of a contact: its lookup uri, or its normalized number when neither lookup uri nor display name is set
    private final static String contactKeyExpression = String.format(Locale.US, "CASE " +
                    "WHEN IFNULL(%s, %s) IS NULL THEN %s " +
                    "ELSE %s " +
                    "END",
            "lookup_uri",
            "display_name",
            "normalized_number",
            "lookup_uri");

    private static SentFilter instance;
    /**
     * Creates the shared instance on first call and returns that same object afterwards; the
     * no-argument constructor is private, so the only other way to get an instance is the Parcel
     * constructor used by CREATOR.
     */
    public static SentFilter getInstance() {
        if (instance == null) {
            instance = new SentFilter();
        }
        return instance;
    }

    public static final Parcelable.Creator<Filter> CREATOR = new SentFilterCreator();

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes nothing because the filter has no fields; the Parcel constructor below matches this
     * by reading nothing.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    SentFilter(Parcel parcel) {
    }

    private SentFilter() {
    }

    /**
     * Returns a query for the contacts to which the user has sent SMS messages,
     * ordered by the number of sent messages.
     * Number of entries returned is limited by {@code limit}.
     */
    @Override
    public SqlSelectBuilder buildMessageQuery(Context context, DataRange range, final int limit) {
        // Both bounds become strings because the builder compares Sms.DATE against them as values;
        // the same pair bounds both the inner and the outer query.
        final String startMillis = Long.toString(range.getStartMillis(context));
        final String endMillis = Long.toString(range.getEndMillis(context));
        final DbTable smsTable = UsageDatabase.getInstance(context).smsTable;

        // This name is the sent-count column of the inner query, the outer column list and ORDER
        // BY/HAVING, and the column bindRow and bindContactRow read.
        final String totalInnerQuery = "totalInnerQuery";

        //Inside query, used to calculate total messages sent within date range
        String innerQuery = SqlSelectBuilder.create()
                .addColumn(String.format(Locale.US, "%s AS %s", contactKeyExpression, "uriOrNumber"))
                .addColumn(String.format("COUNT(*) AS %s", totalInnerQuery))
                .fromTable(smsTable)
                .whereEquals(Sms.TYPE, Sms.MESSAGE_TYPE_SENT)
                .and()
                .whereGreaterOrEqual(Sms.DATE, startMillis)
                .and()
                .whereLessThan(Sms.DATE, endMillis)
                .groupBy("uriOrNumber")
                .havingGreaterThan(totalInnerQuery, 0)
                .toString();

        //Main query to count received and sent messages per contact, joined with the inner query
        final DbTable finalSelection = smsTable.alias(String.format("%s %s (%s) %s",
                smsTable,
                JoinType.LEFT_JOIN,
                innerQuery,
                String.format(Locale.US, "ON %s = %s", "uriOrNumber", contactKeyExpression)));

        // Groups every inbox and sent row in range by the same contact key as the inner query, so
        // totalSms counts both directions while totalInnerQuery carries the joined sent count. The
        // inner query has one row per key, so the join does not duplicate rows. Example: 3 sent
        // and 5 received gives totalSms 8 and totalInnerQuery 3. A contact with no sent messages
        // has a NULL join column, which fails the HAVING test and drops out.
        return SqlSelectBuilder.create()
                .addColumn("_id")
                .addColumn("lookup_uri")
                .addColumn("normalized_number")
                .addColumn("carrier_name")
                .addColumn("display_name")
                .addColumn(String.format("COUNT(*) AS %s", "totalSms"))
                .addColumn(Sms.TYPE)
                .addColumn("photo_id")
                .addColumn((totalInnerQuery))
                .fromTable(finalSelection)
                .whereGreaterOrEqual(Sms.DATE, startMillis)
                .and()
                .whereLessThan(Sms.DATE, endMillis)
                .and()
                .openGroup()
                .whereEquals(Sms.TYPE, Sms.MESSAGE_TYPE_INBOX)
                .or()
                .whereEquals(Sms.TYPE, Sms.MESSAGE_TYPE_SENT)
                .closeGroup()
                .groupBy(contactKeyExpression)
                .orderByRaw(String.format("%s DESC", totalInnerQuery))
                .havingGreaterThan(totalInnerQuery, 0)
                .limit(limit);
    }

    @Override
    public int getType() {
        return 1;
    }

    @Override
    public void bindRow(Context context, SmsRowHolder holder, Cursor cursor) {
        ViewUtils.bindName(holder.nameView, cursor);
        ViewUtils.bindNumber(holder.numberView, cursor);

        // Despite the local names, sent holds totalSms (inbox plus sent) and inbox holds
        // totalInnerQuery (the sent count).
        int sent = cursor.getInt(cursor.getColumnIndex("totalSms"));
        int inbox = cursor.getInt(cursor.getColumnIndex("totalInnerQuery"));
        // Fraction of the contact's messages that were sent: 3 over 8 gives 0.375. Both counts
        // being 0 gives 0/0, which is NaN and is reset to 0 below.
        float progress = (float) inbox / sent;
        if (Float.isNaN(progress)) {
            progress = 0;
        }
        holder.contactImage.setProgress(progress);

        holder.durationView.setVisibility(View.GONE);
        holder.dateView.setVisibility(View.GONE);

        holder.countView.setVisibility(View.VISIBLE);
        holder.typeView.setVisibility(View.VISIBLE);

        // The count label shows the totalInnerQuery value, which is the contact's sent count, with
        // the plural form chosen from that same number.
        holder.countView.setText(context.getResources().getQuantityString(
                R.plurals.messages, inbox, inbox));
        holder.nameView.setVisibility(View.VISIBLE);

        // Fetch some needed data from the cursor, for use in the click listener below
        final PhoneFragment.TopContact contact = PhoneFragment.TopContact.fromCursor(cursor);
        // A new listener is attached on each bind, so a recycled holder opens the contact of the
        // row most recently bound into it.
        holder.contactImage.setOnClickListener(new SentFilterClickListener(this,
                context,
                contact));

        int contactUriKey =  cursor.getColumnIndex("lookup_uri");
        String contactUri = cursor.getString(contactUriKey);
        // The photo is keyed by lookup_uri, the same column that identifies contacts with a lookup
        // uri in the grouping key.
        PicassoLoader.loadCircular(Picasso.with(context), holder.contactImage, contactUri);
    }

    @Override
    public void bindContactRow(Context context, Cursor cursor, ContactViewHolder holder) {
        String name = cursor.getString(cursor.getColumnIndex("display_name"));
        // TextUtils.isEmpty treats both null and "" as missing, so a contact without a display
        // name is shown by its normalized number.
        String displayName = TextUtils.isEmpty(name)
                ? cursor.getString(cursor.getColumnIndex("normalized_number"))
                : name;
        // Requires a cursor from buildMessageQuery, because totalInnerQuery exists only in that
        // query's columns.
        int sent = cursor.getInt(cursor.getColumnIndex("totalInnerQuery"));

        holder.name.setText(displayName);
        // Only the sent count is filled in, so the received value and its label are hidden and the
        // sent pair is shown.
        holder.received.setVisibility(View.GONE);
        holder.receivedLabel.setVisibility(View.GONE);
        holder.sent.setText(context.getResources().getQuantityString(
                R.plurals.messages, sent, sent));

        holder.sent.setVisibility(View.VISIBLE);
        holder.sentLabel.setVisibility(View.VISIBLE);

        int contactUriKey = cursor.getColumnIndex("lookup_uri");
        String contactUri = cursor.getString(contactUriKey);

        PicassoLoader.loadCircular(Picasso.with(context), holder.photo, contactUri);
    }

    /**
     * Returns a set of {@link SqlSelectBuilder} objects representing the queries that will be
     * read on the list items to fetch data for each particular item.
     */
    @Override
    public SqlSelectBuilder[] buildSummaryQueries(Context context, DataRange range, final int limit) {
        final String startMillis = Long.toString(range.getStartMillis(context));
        final String endMillis = Long.toString(range.getEndMillis(context));
        final UsageDatabase database = UsageDatabase.getInstance(context);

        // Counts sent messages in range per non-null carrier; the count is labelled durationSum,
        // and groups with no rows are removed by HAVING.
        final SqlSelectBuilder smsQuery = SqlSelectBuilder.create()
                .addColumn(Sms._ID)
                .addColumn("carrier_name")
                .addColumn(Sms.DATE)
                .addColumn(String.format("COUNT(*) AS %s", "durationSum"))
                .fromTable(database.smsTable)
                .whereIsNotNull("carrier_name")
                .and()
                .whereGreaterOrEqual(Sms.DATE, startMillis)
                .and()
                .whereLessThan(Sms.DATE, endMillis)
                .and()
                .whereEquals(Sms.TYPE, Sms.MESSAGE_TYPE_SENT)
                .groupBy("carrier_name")
                .havingGreaterThan("durationSum", 0);

        // Divides each carrier's sent count by the total sent count of all carriers in range;
        // multiplying by 1.0 forces SQLite to use real division instead of integer division.
        // Example: 30 of 120 gives 0.25. Rows are ordered by count, largest first, and capped at
        // limit.
        final SqlSelectBuilder carrierPercentageQuery = SqlSelectBuilder.create()
                .addColumn(Sms._ID)
                .addColumn("carrier_name")
                .addColumn("durationSum")
                .addColumn(String.format("%s * 1.0 / (%s) AS %s",
                        "durationSum",
                        SqlSelectBuilder.create()
                                .addColumn("COUNT(*)")
                                .fromTable(database.smsTable)
                                .whereIsNotNull("carrier_name")
                                .and()
                                .whereGreaterOrEqual(Sms.DATE, startMillis)
                                .and()
                                .whereLessThan(Sms.DATE, endMillis)
                                .and()
                                .whereEquals(Sms.TYPE, Sms.MESSAGE_TYPE_SENT)
                                .toString(),
                        "durationSumPercentage"))
                .fromTable(database.smsTable.alias(String.format("(%s)", smsQuery.toString())))
                .whereGreaterOrEqual(Sms.DATE, startMillis)
                .and()
                .whereLessThan(Sms.DATE, endMillis)
                .groupBy("carrier_name")
                .orderByRaw("durationSum" + " DESC")
                .limit(limit);

        // Selects the limit carriers with the most sent messages in range; only carrier_name is
        // used from this result.
        final String topNetworksQuery = SqlSelectBuilder.create()
                .addColumn("carrier_name")
                .addColumn(String.format("COUNT(*) AS %s", "topNetworks"))
                .fromTable(database.smsTable)
                .whereIsNotNull("carrier_name")
                .and()
                .whereGreaterOrEqual(Sms.DATE, startMillis)
                .and()
                .whereLessThan(Sms.DATE, endMillis)
                .and()
                .whereEquals(Sms.TYPE, Sms.MESSAGE_TYPE_SENT)
                .groupBy("carrier_name")
                .orderByRaw("topNetworks" + " DESC")
                .limit(limit)
                .toString();

        // Reduces the top-carrier result to a list of distinct names, embedded below as the IN
        // set.
        final String topNetworks = SqlSelectBuilder.create()
                .addColumn(String.format("DISTINCT %s ", "carrier_name"))
                .fromTable(database.smsTable.alias(String.format("(%s)", topNetworksQuery)))
                .toString();

        // For each top carrier, counts inbox and sent messages separately, giving at most two rows
        // per carrier. With at most limit carriers, limit * 2 rows cover every pair.
        final SqlSelectBuilder smsQueryInboxAndSent = SqlSelectBuilder.create()
                .addColumn(String.format("COUNT(*) AS %s", "totalSms"))
                .addColumn(Sms.TYPE)
                .addColumn("carrier_name")
                .fromTable(database.smsTable)
                .whereGreaterOrEqual(Sms.DATE, startMillis)
                .and()
                .whereLessThan(Sms.DATE, endMillis)
                .and()
                .whereIn("carrier_name", topNetworks)
                .and()
                .openGroup()
                .whereEquals(Sms.TYPE, Sms.MESSAGE_TYPE_INBOX)
                .or()
                .whereEquals(Sms.TYPE, Sms.MESSAGE_TYPE_SENT)
                .closeGroup()
                .groupBy("carrier_name")
                .groupBy(Sms.TYPE)
                .orderByRaw("totalSms" + " " + "DESC")
                .limit(limit * 2);

        // Index 0 supplies the per-carrier rows with durationSumPercentage and carrier_name; index
        // 1 supplies carrier_name, type and totalSms, the columns the network binders scan.
        return new SqlSelectBuilder[]{
                carrierPercentageQuery,
                smsQueryInboxAndSent
        };
    }

    @Override
    public void bindNetworkItem(Context context,
                                ChartViewHolder holder,
                                Cursor summaryCursor,
                                Cursor summary) {
        // The stored fraction becomes a whole percentage: 0.256 times 100 is 25.6, which rounds to
        // 26.
        int percent = Math.round(summaryCursor.getFloat(summaryCursor.getColumnIndex("durationSumPercentage")) * 100);
        String title = summaryCursor.getString(summaryCursor.getColumnIndex("carrier_name"));

        // Both counts stay 0 when the second cursor is null, empty or has no row of that type for
        // this carrier.
        int inbox = 0, sent = 0;

        if (summary != null) {
            // The whole second cursor is scanned on each bind, moving its position, and only the
            // rows for this carrier are kept.
            if (summary.moveToFirst()) {
                do {
                    String carrier = summary.getString(summary.getColumnIndex("carrier_name"));
                    // The title is never null here, because the percentage query draws only from
                    // rows filtered by whereIsNotNull on carrier_name.
                    if (title.equals(carrier)) {
                        int type = summary.getInt(summary.getColumnIndex(Sms.TYPE));
                        if (type == Sms.MESSAGE_TYPE_INBOX) {
                            inbox = summary.getInt(summary.getColumnIndex("totalSms"));
                        } else if (type == Sms.MESSAGE_TYPE_SENT) {
                            sent = summary.getInt(summary.getColumnIndex("totalSms"));
                        }
                    }
                } while (summary.moveToNext());
            }
        }
        holder.donutChart.setPrimaryCenterText(Integer.toString(percent));
        holder.donutChart.setSecondaryCenterText(title.toUpperCase(Locale.US));
        holder.outgoingText.setText(Integer.toString(sent));
        holder.incomingText.setText(Integer.toString(inbox));
        // A zero total is replaced by 1 so the division gives 0 instead of NaN. Example: 3 sent
        // and 9 received gives a progress of 0.25.
        int total = sent + inbox;
        if (total == 0) {
            total = 1;
        }
        float progress = (float) sent / (total);
        holder.donutChart.setProgress(progress);
        holder.details.setVisibility(View.GONE);
        holder.legend.setVisibility(View.VISIBLE);
    }

    @Override
    public void bindNetworkSummary(Context context,
                                   NetworkViewHolder holder,
                                   Cursor summaryCursor,
                                   Cursor summary) {
        // Same rounding as bindNetworkItem, and the same scan of the second cursor for this
        // carrier's inbox and sent counts follows.
        int percent = Math.round(summaryCursor.getFloat(summaryCursor.getColumnIndex("durationSumPercentage")) * 100);
        String title = summaryCursor.getString(summaryCursor.getColumnIndex("carrier_name"));

        int inbox = 0, sent = 0;

        if (summary != null) {
            if (summary.moveToFirst()) {
                do {
                    String carrier = summary.getString(summary.getColumnIndex("carrier_name"));
                    if (title.equals(carrier)) {
                        int type = summary.getInt(summary.getColumnIndex(Sms.TYPE));
                        if (type == Sms.MESSAGE_TYPE_INBOX) {
                            inbox = summary.getInt(summary.getColumnIndex("totalSms"));
                        } else if (type == Sms.MESSAGE_TYPE_SENT) {
                            sent = summary.getInt(summary.getColumnIndex("totalSms"));
                        }
                    }
                } while (summary.moveToNext());
            }
        }

        holder.percentage.setText(Integer.toString(percent));
        holder.name.setText(title.toUpperCase(Locale.US));
        holder.sent.setText(Integer.toString(sent));
        holder.received.setText(Integer.toString(inbox));

        // Both numbers are written, but only the sent value and its label stay visible.
        holder.received.setVisibility(View.GONE);
        holder.receivedLabel.setVisibility(View.GONE);
        holder.sent.setVisibility(View.VISIBLE);
        holder.sentLabel.setVisibility(View.VISIBLE);
    }

    /**
     * Returns a query that counts the SMS messages sent by the user within the range,
     * grouped by hour of day.
     */
    @Override
    public SqlSelectBuilder buildSummaryQuery(Context context, DataRange range) {
        final UsageDatabase database = UsageDatabase.getInstance(context);

        // The date column is in milliseconds, so it is divided by 1000 to give the seconds that
        // 'unixepoch' expects; 'localtime' then makes the hour a local "00" to "23" string. Type 2
        // is the value of Sms.MESSAGE_TYPE_SENT. The two placeholders are bound in order to the
        // start and end below.
        String rawSelection = "SELECT count(*) as value, STRFTIME('%H', date / 1000, 'unixepoch', 'localtime') AS hour, type FROM SMS where type = 2 AND date >= ? AND date < ? group by hour, type;";
        return RawQuery.create()
                .setRawSql(rawSelection)
                .setSelectionArgs(
                        new String[]{
                                Long.toString(range.getStartMillis(context)),
                                Long.toString(range.getEndMillis(context))
                        })
                .fromTable(database.smsTable);
    }
}
