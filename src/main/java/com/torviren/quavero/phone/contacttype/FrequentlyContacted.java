/*
 * Ranks contacts by how many calls with a duration above zero they had in a date range, and splits
 * each contact's count into calls of the filter's type versus all other calls. buildRangeQuery
 * produces the ranked rows that bindContactView and bindListItem render. buildDetailQuery and
 * parseCursor turn one number's calls into per-period bars, which bindSummary totals into outgoing
 * and incoming counts. The class is a lazily created singleton with no fields, so parceling writes
 * nothing.
 */
package com.torviren.quavero.phone.contacttype;

import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.CallLog;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.torviren.quavero.DataRange;
import com.torviren.quavero.R;
import com.torviren.quavero.database.DbTable;
import com.torviren.quavero.database.JoinType;
import com.torviren.quavero.database.UsageDatabase;
import com.torviren.quavero.filters.phonefilters.Filter;
import com.torviren.quavero.phone.BarCardHolder;
import com.torviren.quavero.phone.CallCountCursorBuilder;
import com.torviren.quavero.phone.GraphEntry;
import com.torviren.quavero.phone.GraphResult;
import com.torviren.quavero.phone.PhoneDetailFragment;
import com.torviren.quavero.phone.TopContactViewHolder;
import com.torviren.quavero.util.PicassoLoader;
import com.torviren.quavero.util.SqlSelectBuilder;
import com.torviren.quavero.util.ViewUtils;
import com.torviren.quavero.widget.UserDetailGraph;
import com.torviren.quavero.widget.UserImageCircle;
import com.squareup.picasso.Picasso;

import java.util.Locale;

public class FrequentlyContacted extends ContactsType {
    /**
     * Needed by Parcelable so ContactsType.fromBundle can rebuild the type; writeToParcel writes
     * no data, so there is nothing for it to read back.
     */
    public static final Parcelable.Creator<FrequentlyContacted> CREATOR = new FrequentlyContactedCreator();
    private static FrequentlyContacted INSTANCE;

    /**
     * Creates the single instance on first call and returns that same object afterwards.
     */
    public static FrequentlyContacted getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new FrequentlyContacted();
        }
        return INSTANCE;
    }

    @Override public int describeContents() {
        return 0;
    }

    /**
     * Nothing to write: the instance carries no state.
     */
    @Override public void writeToParcel(Parcel dest, int flags) {}

    private FrequentlyContacted() {}

    @Override public void bindSummary(GraphResult data, PhoneDetailFragment fragment) {
        View view = fragment.getView();
        final TextView incomingView = (TextView) view.findViewById(R.id.incoming);
        final TextView outgoingView = (TextView) view.findViewById(R.id.outgoing);

        TextView incomingLabel = (TextView) view.findViewById(R.id.incoming_label);
        TextView outgoingLabel = (TextView) view.findViewById(R.id.outgoing_label);

        incomingLabel.setText(R.string.incoming_label);
        outgoingLabel.setText(R.string.outgoing_label);

        Context context = fragment.getActivity();

        // Bar heights are call counts; every entry adds to totalCount, and only OUTGOING_TYPE
        // entries also add to outCount, so every other type counts as incoming. Entries outgoing
        // 3, incoming 5 and missed 2 give total 10, out 3, in 7.
        int totalCount = 0;
        int outCount = 0;
        for (GraphEntry cur : data.graphData) {
            totalCount += cur.height;
            outCount = cur.type == CallLog.Calls.OUTGOING_TYPE ? outCount + cur.height : outCount;
        }
        int inCount = totalCount - outCount;
        String outgoingString = context.getResources().getQuantityString(R.plurals.calls, outCount, outCount);
        String incomingString = context.getResources().getQuantityString(R.plurals.calls, inCount, inCount);

        outgoingView.setText(outgoingString);
        incomingView.setText(incomingString);

        UserImageCircle userCircle = (UserImageCircle) view.findViewById(R.id.userCircle);
        // Each divisor falls back to 1 when there are no calls, so an empty graph sets both sides
        // to 0 instead of dividing by zero; with 3 of 10 outgoing the pair is 0.3 and 0.7.
        userCircle.setProgressPair((float) outCount / (totalCount == 0 ? 1 : totalCount), (float) inCount / (totalCount == 0 ? 1 : totalCount));
    }

    @Override
    public int getGroupSize(int periodLength) {
        // One contact per group whatever the period length.
        return 1;
    }

    @Override
    public SqlSelectBuilder buildRangeQuery(Context context, DataRange range, Filter filter, int limit) {

        // The left-joined subquery counts only calls of the filter's type per number as inner_sum,
        // while the outer query counts all calls as total.
        String leftTableOuterSum = String.format(Locale.US, "COUNT(*) AS %s", "inner_sum");
        String leftTableAs = String.format(Locale.US, "%s AS %s", "normalized_number", "uriOrNumber");

        String defaultCondition = String.format(Locale.US, "ON %s = %s", "uriOrNumber", "normalized_number");

        String startMillis = Long.toString(range.getStartMillis(context));
        String endMillis = Long.toString(range.getEndMillis(context));
        DbTable callsTable = UsageDatabase.getInstance(context).callsTable;
        // Counts calls of the filter's type with duration above zero in [start, end) per number;
        // normalized_number is renamed uriOrNumber so the join condition can tell the subquery
        // column from the calls table column.
        String leftTableQuery =
                SqlSelectBuilder.create()
                        .addColumn(leftTableAs)
                        .addColumn(leftTableOuterSum)
                        .fromTable(callsTable)
                        .whereGreaterThan("duration", 0).and()
                        .whereEquals("type", filter.getTypeCode()).and()
                        .whereGreaterOrEqual("date", startMillis).and()
                        .whereLessThan("date", endMillis)
                        .groupBy("uriOrNumber")
                        .toString()
                ;

        // Replaces the table reference with calls LEFT JOIN (subquery) ON uriOrNumber =
        // normalized_number; since the subquery has at most one row per number, the join does not
        // multiply call rows and COUNT(*) below stays a true call count.
        callsTable = callsTable.alias(String.format(Locale.US, "%s %s (%s) %s", callsTable, JoinType.LEFT_JOIN, leftTableQuery, defaultCondition));

        // Groups the range's calls with duration above zero per number, with total as the call
        // count and inner_sum as the joined type-specific count; the column named by the filter
        // drives both the descending order and the HAVING test, so numbers with no calls under
        // that column are dropped, and at most limit rows come back.
        return SqlSelectBuilder.create()
                .addColumn("display_name")
                .addColumn("number")
                .addColumn("_id")
                .addColumn("normalized_number")
                .addColumn("carrier_name")
                .addColumn("lookup_uri")

                .addColumn(String.format(Locale.US, "COUNT(*) AS %s", "total"))
                .addColumn("type")
                .addColumn("photo_id")
                .addColumn("inner_sum")
                .addColumn("type")
                .fromTable(callsTable)
                .whereGreaterThan("duration", 0).and()
                .whereGreaterOrEqual("date", startMillis).and()
                .whereLessThan("date", endMillis)
                .groupBy("normalized_number")
                .orderByRaw(String.format(Locale.US, "%s DESC", filter.getName()))
                .havingGreaterThan(filter.getName(), 0)
                .limit(limit);
    }

    @Override
    public void bindContactView(Context context, TopContactViewHolder holder, Cursor cursor, Filter filter) {

        ViewUtils.bindName(holder.nameView, cursor);
        ViewUtils.bindNumber(holder.numberView, cursor);

        //Get the contact image lookup Uri
        String contactImageUri = cursor.getString(cursor.getColumnIndex("lookup_uri"));

        //Load the circular contact image
        PicassoLoader.loadCircular(Picasso.with(context), holder.contactImage, contactImageUri);

        filter.styleProgressRow(holder);

        // Both halves show again after TalkativeContacts hid one of them in these shared rows.
        holder.secondaryView.setVisibility(View.VISIBLE);
        holder.tertiaryView.setVisibility(View.VISIBLE);
        //Get incoming and outgoing call counts
        int totalCount = cursor.getInt(cursor.getColumnIndex("total"));
        // inner_sum holds calls of the filter's type and secondCount all others; total 8 with
        // inner_sum 5 gives secondCount 3 and a progress of 3/8 = 0.375.
        int firstCount = cursor.getInt(cursor.getColumnIndex("inner_sum"));
        int secondCount = totalCount - firstCount;

        //Prepare strings to be loaded to textviews
        filter.applyProgress(holder, ((float) secondCount) / (totalCount == 0 ? 1 : totalCount));
        filter.getProgressSecondView(holder).setText(context.getResources().getQuantityString(R.plurals.calls, secondCount, secondCount));
        filter.getProgressFirstView(holder).setText(context.getResources().getQuantityString(R.plurals.calls, firstCount, firstCount));
        holder.incomingLabel.setText(context.getString(R.string.incoming_label));
        holder.outgoingLabel.setText(context.getString(R.string.outgoing_label));
        // This type has no value for countView2, so it is hidden.
        holder.countView2.setVisibility(View.GONE);
    }

    @Override
    public void bindListItem(Context context, BarCardHolder holder, Cursor cursor, Filter filter) {

        //Get contact name and number from cursor
        String name = cursor.getString(cursor.getColumnIndex("display_name"));
        // Falls back to the normalized number when the contact has no display name.
        name = TextUtils.isEmpty(name) ? cursor.getString(cursor.getColumnIndex("normalized_number")) : name;

        //Get contact image lookup Uri
        String contactImageUri = cursor.getString(cursor.getColumnIndex("lookup_uri"));

        //Retrieve incoming and outgoing call counts for this contact
        int totalCount = cursor.getInt(cursor.getColumnIndex("total"));
        int firstCount = cursor.getInt(cursor.getColumnIndex("inner_sum"));
        // Same split as the contact row: firstCount is the filter's type, secondCount everything
        // else.
        int secondCount = totalCount - firstCount;

        //prepare strings to be loaded into textviews
        filter.styleBarCard(holder);
        filter.getBarSecondView(holder).setText(context.getResources().getQuantityString(R.plurals.calls, secondCount, secondCount));
        filter.getBarFirstView(holder).setText(context.getResources().getQuantityString(R.plurals.calls, firstCount, firstCount));

        holder.nameView.setText(name);

        //Load the circular contact image
        PicassoLoader.loadCircular(Picasso.with(context), holder.contactImage, contactImageUri);
    }

    @Override
    public SqlSelectBuilder buildDetailQuery(Context context, UserDetailGraph.MetaData metaData, String number) {
        // metaData.level picks the bucket: 0 and 1 by weekday, 2 single calls, 3 by month, 4 by
        // pairs of months, 5 by year; any other level adds neither a bucket column nor date
        // bounds.
        DbTable callsTable = UsageDatabase.getInstance(context).callsTable;
        SqlSelectBuilder builder = SqlSelectBuilder.create();
        builder
                .addColumn("_id")
                .addColumn("display_name")
                .addColumn("type");

        String selectionExpression = null;

        switch (metaData.level) {
            case 0:
            case 1:
                // grouped by day of week
                selectionExpression = "STRFTIME('%%w', %s / 1000, 'unixepoch', 'localtime') AS %s";
                // The doubled %% survives String.format as one %, giving STRFTIME('%w', date /
                // 1000, 'unixepoch', 'localtime'); stored dates are milliseconds, so they are cut
                // to seconds and read in local time, yielding '0' for Sunday up to '6'.
                builder.addColumn(String.format(selectionExpression, "date", "first_group_by"));
                // Each branch ends with and() because the number condition added after the switch
                // completes the WHERE clause.
                builder
                        .whereGreaterOrEqual("date", metaData.minDate).and()
                        .whereLessThan("date", metaData.maxDate).and()
                        .whereGreaterThan("duration", 0).and();
                break;
            case 3:
                // grouped by month
                selectionExpression = "STRFTIME('%%m', %s / 1000, 'unixepoch', 'localtime') AS %s";
                // '%m' yields the two-digit month text, '01' to '12', which parseCursor later
                // parses as an integer.
                builder.addColumn(String.format(selectionExpression, "date", "first_group_by"));
                builder
                        .whereGreaterOrEqual("date", metaData.minDate).and()
                        .whereLessThan("date", metaData.maxDate).and()
                        .whereGreaterThan("duration", 0).and();
                break;
            case 2:
                // single calls, grouped later from the cursor
                builder
                        .addColumn("date")
                        .addColumn("duration");
                // No aggregation at this level: each call is one row with its date and duration,
                // and parseCursor groups them itself.
                builder
                        .whereGreaterOrEqual("date", metaData.minDate).and()
                        .whereLessThan("date", metaData.maxDate).and()
                        .whereGreaterThan("duration", 0).and();
                break;
            case 4:
                // grouped by pairs of months, summed from a per-month subquery
                selectionExpression =
                        String.format(Locale.US, "STRFTIME('%%m', %s / 1000, 'unixepoch', 'localtime') AS %s", "date", "month");

                // Counts calls with duration above zero per calendar month and type for this
                // number into TWO_MONTH_SUM, so each row covers one month; the number is quoted
                // inline with every single quote doubled, so 12'3 becomes '12''3'.
                SqlSelectBuilder innerBuilder = SqlSelectBuilder.create()
                        .addColumn(selectionExpression)
                        .addColumn("_id")
                        .addColumn("display_name")
                        .addColumn("type")
                        .addColumn("date")
                        .addColumn("normalized_number")
                        .addColumn(String.format(Locale.US, "COUNT(*) AS %s", "TWO_MONTH_SUM"))
                        .fromTable(callsTable)
                        .whereGreaterOrEqual("date", metaData.minDate).and()
                        .whereLessThan("date", metaData.maxDate).and()
                        .whereGreaterThan("duration", 0).and()
                        .whereEquals("normalized_number", "'" + String.valueOf(number).replace("'", "''") + "'")
                        .groupBy("month")
                        .groupBy("type");

                // The outer query now reads from this subquery instead of the calls table,
                // grouping and summing its month, type and TWO_MONTH_SUM columns; this level adds
                // no date condition to the outer query, since the subquery already applied it.
                callsTable = callsTable.alias("(" + innerBuilder.toString() + ")");

                // Maps a month to its pair by rounding month/2 up: month 1 gives CAST(1.0) = 1,
                // month 2 gives CAST(1.5) = 1, month 3 gives 2, and month 12 gives CAST(6.5) = 6,
                // so buckets run 1 to 6.
                builder.addColumn(String.format(Locale.US, "CAST((%s/CAST(2 AS REAL))+0.5 AS INTEGER) AS %s", "month", "first_group_by"));
                break;
            case 5:
                // grouped by year
                selectionExpression = "STRFTIME('%%Y', %s / 1000, 'unixepoch', 'localtime') AS %s";
                builder.addColumn(String.format(selectionExpression, "date", "first_group_by"));
                builder
                        .whereGreaterOrEqual("date", metaData.minDate).and()
                        .whereLessThan("date", metaData.maxDate).and()
                        .whereGreaterThan("duration", 0).and();
                break;
        }

        if (metaData.level != 2 && metaData.level != 4) {
            // Every aggregated level except 4 counts the matched call rows per bucket and type as
            // durationSum, the bar height parseCursor reads.
            builder.addColumn(String.format(Locale.US, "COUNT(*) AS %s", "durationSum"));
            builder.groupBy("first_group_by")
                    .groupBy("type");
        }

        if (metaData.level == 4) {
            // Level 4 adds up the per-month counts from the subquery, so two months fold into one
            // bar per type; 4 outgoing calls in January plus 6 in February give 10 for pair 1.
            builder.addColumn(String.format(Locale.US, "SUM(%s) AS %s", "TWO_MONTH_SUM", "durationSum"));
            builder.groupBy("first_group_by")
                    .groupBy("type");
        }

        // Set after the switch because level 4 may have replaced callsTable with the subquery.
        builder.fromTable(callsTable);
        // Closes the WHERE clause that each branch left open with and().
        builder.whereEquals("normalized_number", number);
        return builder;
    }

    @Override public GraphResult parseCursor(UserDetailGraph.MetaData metaData, Cursor cursor) {
        if (metaData.level == 2) {
            // Level 2 rows are single calls, so the cursor is replaced by one built by
            // CallCountCursorBuilder, which the loop below reads for first_group_by, durationSum
            // and type like every other level.
            cursor = CallCountCursorBuilder.buildGroupedCursor(cursor, new FrequentlyContactedRankProvider(this));
        }
        GraphResult result = new GraphResult();
        // An empty cursor yields a result with no entries but metaData still set.
        if (cursor.moveToFirst()) {
            do {
                GraphEntry cur = new GraphEntry();
                // first_group_by arrives as text such as '03' or '0'; parseInt turns it into the
                // bucket number, e.g. 3.
                cur.groupBy = Integer.parseInt(cursor.getString(cursor.getColumnIndex("first_group_by")));
                cur.height = cursor.getInt(cursor.getColumnIndex("durationSum"));
                cur.type = cursor.getInt(cursor.getColumnIndex("type"));
                result.graphData.add(cur);
            } while (cursor.moveToNext());
        }
        result.metaData = metaData;
        return result;
    }
}
