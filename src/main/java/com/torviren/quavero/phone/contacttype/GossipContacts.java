/*
 * Ranks contacts by summed call time (pulse_duration) in a date range, splitting each contact's
 * total into time on calls of the filter's type and time on all other calls. buildRangeQuery
 * produces the ranked rows that bindContactView and bindListItem render as DateUtils2-formatted
 * durations. buildDetailQuery and parseCursor turn one number's calls into per-period duration
 * bars, which bindSummary adds up into outgoing and incoming time. No duration filter is applied,
 * so zero-length calls are kept but add nothing to any sum. The class is a lazily created
 * singleton with no fields that writes nothing when parceled.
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
import com.torviren.quavero.database.CallsTable;
import com.torviren.quavero.database.DbTable;
import com.torviren.quavero.database.JoinType;
import com.torviren.quavero.filters.phonefilters.Filter;
import com.torviren.quavero.phone.BarCardHolder;
import com.torviren.quavero.phone.CallCountCursorBuilder;
import com.torviren.quavero.phone.GraphEntry;
import com.torviren.quavero.phone.GraphResult;
import com.torviren.quavero.phone.PhoneDetailFragment;
import com.torviren.quavero.phone.TopContactViewHolder;
import com.torviren.quavero.util.DateUtils2;
import com.torviren.quavero.util.PicassoLoader;
import com.torviren.quavero.util.SqlSelectBuilder;
import com.torviren.quavero.util.ViewUtils;
import com.torviren.quavero.widget.UserDetailGraph;
import com.torviren.quavero.widget.UserImageCircle;
import com.squareup.picasso.Picasso;

import java.util.Locale;

public class GossipContacts extends ContactsType {
    /**
     * Needed by Parcelable so ContactsType.fromBundle can rebuild the type; writeToParcel writes
     * no data, so there is nothing for it to read back.
     */
    public static final Parcelable.Creator<GossipContacts> CREATOR = new GossipContactsCreator();
    private static GossipContacts INSTANCE;

    /**
     * Creates the single instance on first call and returns that same object afterwards.
     */
    public static GossipContacts getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new GossipContacts();
        }
        return INSTANCE;
    }

    @Override public int describeContents() {return 0;}

    @Override public void writeToParcel(Parcel dest, int flags) {}

    private GossipContacts() {}

    @Override public void bindSummary(GraphResult data, PhoneDetailFragment fragment) {
        View view = fragment.getView();
        final TextView outgoingView = (TextView) view.findViewById(R.id.outgoing);
        final TextView incomingView = (TextView) view.findViewById(R.id.incoming);

        TextView outgoingLabel = (TextView) view.findViewById(R.id.outgoing_label);
        TextView incomingLabel = (TextView) view.findViewById(R.id.incoming_label);

        outgoingLabel.setText(R.string.outgoing_label);
        incomingLabel.setText(R.string.incoming_label);

        // Bar heights are summed durations; OUTGOING_TYPE entries go to outgoingDuration and every
        // other type counts as incoming, so outgoing 120 and incoming 300 give total 420 and
        // incoming 300.
        int totalDuration = 0;
        int outgoingDuration = 0;
        for (GraphEntry cur : data.graphData) {
            totalDuration += cur.height;
            outgoingDuration = cur.type == CallLog.Calls.OUTGOING_TYPE ? outgoingDuration + cur.height : outgoingDuration;
        }
        int incomingDuration = totalDuration - outgoingDuration;
        String outgoingString = DateUtils2.formatDuration(outgoingDuration);
        String incomingString = DateUtils2.formatDuration(incomingDuration);

        outgoingView.setText(outgoingString);
        incomingView.setText(incomingString);

        UserImageCircle userCircle = (UserImageCircle) view.findViewById(R.id.userCircle);
        // Divisors fall back to 1 when there is no call time, so an empty graph shows 0 on both
        // sides; 120 of 420 outgoing gives about 0.29 and 0.71.
        userCircle.setProgressPair(((float) outgoingDuration) / (totalDuration == 0 ? 1 : totalDuration), ((float) incomingDuration) / (totalDuration == 0 ? 1 : totalDuration));
    }

    @Override
    public int getGroupSize(int periodLength) {
        // Periods longer than 120 use ContactsLimits.maxCount, shorter ones ContactsLimits.step;
        // 90 and exactly 120 give step, 121 gives maxCount.
        return periodLength > 120 ? ContactsLimits.maxCount : ContactsLimits.step;
    }

    @Override
    public SqlSelectBuilder buildRangeQuery(Context context, DataRange range, Filter filter, int limit) {

        // The subquery sums pulse_duration of the filter's type per number as inner_sum, while the
        // outer query sums all calls as total.
        String leftTableInnerSum = String.format(Locale.US, "SUM(%s) AS %s", "pulse_duration", "inner_sum");
        String leftTableAs = String.format(Locale.US, "%s AS %s", "normalized_number", "uriOrNumber");
        String defaultCondition = String.format(Locale.US, "ON %s = %s", "uriOrNumber", "normalized_number");

        String startMillis = Long.toString(range.getStartMillis(context));
        String endMillis = Long.toString(range.getEndMillis(context));
        DbTable callsTable = CallsTable.getTable(context);
        String leftTableQuery =
                SqlSelectBuilder.create()
                        .addColumn(leftTableAs)
                        .addColumn(leftTableInnerSum)
                        .fromTable(callsTable)
                        .whereEquals("type", filter.getTypeCode()).and()
                        .whereGreaterOrEqual("date", startMillis).and()
                        .whereLessThan("date", endMillis)
                        .groupBy("uriOrNumber")
                        .toString()
                ;

        // Wraps the table in calls LEFT JOIN (subquery) ON uriOrNumber = normalized_number,
        // passing getNameArgs() along with the new name; with one subquery row per number, SUM
        // over call rows is not inflated by the join.
        callsTable = callsTable.alias(
                String.format(Locale.US, "%s %s (%s) %s", callsTable, JoinType.LEFT_JOIN, leftTableQuery, defaultCondition),
                callsTable.getNameArgs()
        );

        // Sums pulse_duration of every call in the range per number as total; the column named by
        // the filter drives both the descending order and the HAVING test, so numbers with zero
        // time under that column are dropped, and at most limit rows come back.
        return SqlSelectBuilder.create()
                .addColumn("display_name")
                .addColumn("number")
                .addColumn("lookup_uri")
                .addColumn("carrier_name")
                .addColumn("_id")
                .addColumn("normalized_number")

                .addColumn(String.format(Locale.US, "SUM(%s) AS %s", "pulse_duration", "total"))
                .addColumn("type")
                .addColumn("photo_id")
                .addColumn("inner_sum")
                .fromTable(callsTable)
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
        //Get incoming and outgoing call durations
        int totalDuration = cursor.getInt(cursor.getColumnIndex("total"));
        // inner_sum is time on the filter's type and secondDuration the rest; total 600 with
        // inner_sum 200 gives secondDuration 400 and a progress of 400/600, about 0.67.
        int firstDuration = cursor.getInt(cursor.getColumnIndex("inner_sum"));
        int secondDuration = totalDuration - firstDuration;

        //Prepare strings to be loaded into textviews
        String firstString = DateUtils2.formatDuration(firstDuration);
        String secondString = DateUtils2.formatDuration(secondDuration);

        filter.applyProgress(holder, ((float) secondDuration) / (totalDuration == 0 ? 1 : totalDuration));
        filter.getProgressSecondView(holder).setText(secondString);
        filter.getProgressFirstView(holder).setText(firstString);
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

        //Retrieve incoming and outgoing call durations for this contact
        int totalDuration = cursor.getInt(cursor.getColumnIndex("total"));
        int firstDuration = cursor.getInt(cursor.getColumnIndex("inner_sum"));

        //Prepare strings to be loaded into textviews
        String firstString = DateUtils2.formatDuration(firstDuration);
        // The second value is time on every call type other than the filter's.
        String secondString = DateUtils2.formatDuration(totalDuration - firstDuration);

        filter.styleBarCard(holder);
        holder.nameView.setText(name);
        filter.getBarSecondView(holder).setText(secondString);
        filter.getBarFirstView(holder).setText(firstString);
        String contactImageUri = cursor.getString(cursor.getColumnIndex("lookup_uri"));
        PicassoLoader.loadCircular(Picasso.with(context), holder.contactImage, contactImageUri);
    }

    @Override
    public SqlSelectBuilder buildDetailQuery(Context context, UserDetailGraph.MetaData metaData, String number) {
        // duration names the column the final SUM reads: pulse_duration for most levels, switched
        // to the subquery's innersum at level 4.
        String innerSum = "innersum";
        String duration = "pulse_duration";

        DbTable callsTable = CallsTable.getTable(context);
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
                // The doubled %% survives String.format as one %; millisecond dates are cut to
                // seconds and read in local time, yielding '0' for Sunday up to '6'.
                builder.addColumn(String.format(selectionExpression, "date", "first_group_by"));
                // Each branch ends with and() because the number condition added after the switch
                // completes the WHERE clause.
                builder
                        .whereGreaterOrEqual("date", metaData.minDate).and()
                        .whereLessThan("date", metaData.maxDate).and();
                break;
            case 3:
                // grouped by month
                selectionExpression = "STRFTIME('%%m', %s / 1000, 'unixepoch', 'localtime') AS %s";
                // '%m' yields the two-digit month text, '01' to '12', which parseCursor later
                // parses as an integer.
                builder.addColumn(String.format(selectionExpression, "date", "first_group_by"));
                builder
                        .whereGreaterOrEqual("date", metaData.minDate).and()
                        .whereLessThan("date", metaData.maxDate).and();
                break;
            case 4:
                // grouped by pairs of months, summed from a per-month subquery
                selectionExpression = String.format(Locale.US, "STRFTIME('%%m', %s / 1000, 'unixepoch', 'localtime') AS %s", "date", "month");

                // Sums pulse_duration per calendar month and type for this number into innersum;
                // the number is quoted inline with every single quote doubled, so 12'3 becomes
                // '12''3'.
                SqlSelectBuilder innerBuilder = SqlSelectBuilder.create()
                        .addColumn(selectionExpression)
                        .addColumn("_id")
                        .addColumn("display_name")
                        .addColumn("type")
                        .addColumn("date")
                        .addColumn("normalized_number")
                        .addColumn(String.format(Locale.US, "SUM(%s) AS %s", "pulse_duration", innerSum))
                        .fromTable(callsTable)
                        .whereGreaterOrEqual("date", metaData.minDate).and()
                        .whereLessThan("date", metaData.maxDate).and()
                        .whereEquals("normalized_number", "'" + String.valueOf(number).replace("'", "''") + "'")
                        .groupBy("month")
                        .groupBy("type");

                // The outer query reads from this subquery instead of the calls table, and this
                // level adds no date condition to it, since the subquery already applied one.
                callsTable = callsTable.alias("(" + innerBuilder.toString() + ")");
                // Rounds month/2 up into pairs: months 1 and 2 give 1, 3 and 4 give 2, and 12
                // gives CAST(6.5) = 6.
                builder.addColumn(String.format(Locale.US, "CAST((%s/CAST(2 AS REAL))+0.5 AS INTEGER) AS %s", "month", "first_group_by"));
                // Makes the outer SUM add the per-month totals, so two months fold into one bar
                // per type; 50 in January plus 70 in February give 120 for pair 1.
                duration = innerSum;
                break;
            case 5:
                // grouped by year
                selectionExpression = "STRFTIME('%%Y', %s / 1000, 'unixepoch', 'localtime') AS %s";
                builder.addColumn(String.format(selectionExpression, "date", "first_group_by"));
                builder
                        .whereGreaterOrEqual("date", metaData.minDate).and()
                        .whereLessThan("date", metaData.maxDate).and();
                break;
            case 2:
                // single calls, grouped later from the cursor
                builder
                        .addColumn("date")
                        .addColumn("pulse_duration");
                builder
                        .whereGreaterOrEqual("date", metaData.minDate).and()
                        .whereLessThan("date", metaData.maxDate).and();
                break;
        }

        if (metaData.level != 2) {
            // Every level except 2 sums duration per bucket and type as durationSum; level 4 needs
            // no separate case because duration already names the subquery's innersum.
            builder.addColumn(String.format(Locale.US, "SUM(%s) AS %s", duration, "durationSum"));
            builder
                    .groupBy("first_group_by")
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
            // CallCountCursorBuilder with a GossipContactsDurationReader, which the loop below
            // reads for first_group_by, durationSum and type like every other level.
            cursor = CallCountCursorBuilder.buildGroupedCursor(cursor, new GossipContactsDurationReader(this));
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
