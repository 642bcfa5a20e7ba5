/*
 * Builds the SQL and binds the rows for the call-analytics view that counts both call types
 * together, with type 1 as incoming and type 2 as outgoing. buildSubQueries returns a per-carrier
 * ranking, with each carrier's share of the total duration, and a per-carrier, per-type duration
 * breakdown. bindDonutCard and bindTextCard read one ranking row and scan the whole breakdown
 * cursor for that carrier. buildQuery sums duration per hour and type. Nothing is parceled, since
 * the class has no instance fields.
 */
package com.torviren.quavero.filters.phonefilters;

import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.widget.TextView;

import com.torviren.quavero.DataRange;
import com.torviren.quavero.database.CallsTable;
import com.torviren.quavero.database.DbTable;
import com.torviren.quavero.phone.BarCardHolder;
import com.torviren.quavero.phone.ChartViewHolder;
import com.torviren.quavero.phone.NetworkRowViewHolder;
import com.torviren.quavero.phone.TopContactViewHolder;
import com.torviren.quavero.util.DateUtils2;
import com.torviren.quavero.util.SqlExpression;
import com.torviren.quavero.util.SqlSelectBuilder;

import java.util.Locale;

/**
 * Query for the combination filter option
 */
public class CombinedFilter extends Filter {

    private static CombinedFilter instance;

    /**
     * Lazily creates the one shared instance; objects rebuilt from a parcel are separate
     * instances.
     */
    public static CombinedFilter getInstance(){
        if (instance == null) {
            instance = new CombinedFilter();
        }
        return instance;
    }

    /**
     * Android looks up this static field by name when unparceling, so a filter saved with
     * saveToBundle is rebuilt through CombinedFilterCreator.
     */
    public static final Parcelable.Creator<Filter> CREATOR = new CombinedFilterCreator();
    private CombinedFilter(){}

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes nothing, and the parcel constructor reads nothing; a field added later must be
     * written here and read there in the same order.
     */
    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
    }

    CombinedFilter(final Parcel in) {
        // Stateless; nothing to read from the parcel.
    }

    /**
     * Returns a simple identifier associated with the filter.
     */
    @Override
    public String getName(){
        return "total";
    }

    @Override
    public int getTypeCode() {
        return 1;
    }

    @Override
    public int getOrder(){
        // Ordering value among the three filters shown: IncomingFilter returns 0, OutgoingFilter 1
        // and this one 2.
        return 2;
    }

    /**
     * Sets all five views, so the result never depends on what another filter styled on the same
     * holder.
     */
    @Override
    public void styleBarCard(BarCardHolder barHolder) {
        barHolder.dateView.setVisibility(View.GONE);
        barHolder.incomingText.setVisibility(View.VISIBLE);
        barHolder.incomingLabel.setVisibility(View.VISIBLE);

        barHolder.outgoingText.setVisibility(View.VISIBLE);
        barHolder.outgoingLabel.setVisibility(View.VISIBLE);
    }

    @Override
    public TextView getBarFirstView(BarCardHolder barHolder) {
        return barHolder.incomingText;
    }

    @Override
    public TextView getBarSecondView(BarCardHolder barHolder) {
        return barHolder.outgoingText;
    }

    @Override
    public void styleProgressRow(TopContactViewHolder holder) {
        holder.incomingLabel.setVisibility(View.VISIBLE);
        holder.outgoingLabel.setVisibility(View.VISIBLE);
    }

    @Override
    public void applyProgress(TopContactViewHolder holder, final float progress) {
       holder.setProgress(progress);
    }

    @Override
    public TextView getProgressFirstView(TopContactViewHolder holder) {
        return holder.incomingText;
    }

    @Override
    public TextView getProgressSecondView(TopContactViewHolder holder) {
        return holder.outgoingText;
    }

    /**
     * Returns the ranking of carriers by summed pulse_duration over calls of every type, each with
     * its share of the total, followed by the per-carrier, per-type breakdown for the top
     * carriers. limit caps both the ranking and the top-carrier list; getQueries passes -1.
     */
    @Override
    public SqlSelectBuilder[] buildSubQueries(Context context, final DataRange dataRange, final int limit) {

        final DbTable callsTable = CallsTable.getTable(context);
        // The bounds are turned into strings once and reused by every query, always as a half-open
        // range: date >= start and date < end.
        final String startTime = Long.toString(dataRange.getStartMillis(context));
        // The inner ranking query drops carriers with a null name or a durationSum of 0. Its _id
        // and date are not aggregated, so each carrier row takes them from one of its grouped call
        // rows.
        final String endTime = Long.toString(dataRange.getEndMillis(context));

        // Build inner query
        final SqlSelectBuilder durationSumQuery = SqlSelectBuilder.create()
                .addColumn("_id")
                .addColumn("carrier_name")
                .addColumn("date")
                .addExpression(SqlExpression.sum("pulse_duration").alias("durationSum"))
                .fromTable(callsTable)
                .whereIsNotNull("carrier_name").and()
                .whereGreaterOrEqual("date", startTime).and()
                .whereLessThan("date", endTime)
                .groupBy("carrier_name")
                .havingGreaterThan("durationSum", 0);

        // The share divides a carrier's durationSum by a scalar subquery that sums pulse_duration
        // over the same rows without grouping; the 1.0 factor keeps the division from being
        // integer division. For example, 300 out of 1200 gives 0.25, which the bind methods show
        // as 25.
        final String durationSumQueryPercent = String.format(
                "%s * 1.0 / (%s) AS %s",
                "durationSum",
                SqlSelectBuilder.create()
                        .addExpression(SqlExpression.sum("pulse_duration"))
                        .fromTable(callsTable)
                        .whereIsNotNull("carrier_name").and()
                        .whereGreaterOrEqual("date", startTime).and()
                        .whereLessThan("date", endTime).toString(),
                "durationSumPercentage");

        // Build outer query
        final SqlSelectBuilder selectBuilder = SqlSelectBuilder.create()
                .addColumn("_id")
                .addColumn("carrier_name")
                .addColumn("durationSum")
                .addColumn("date")
                .addColumn(durationSumQueryPercent)
                .fromTable(callsTable.alias(String.format("(%s)", durationSumQuery.toString()))) // inner query used as the table
                .groupBy("carrier_name")
                .orderByDesc("durationSum")
                .limit(limit);

        // Query top networks by their total duration.
        final String topNetworksQuery = SqlSelectBuilder.create()
                .addColumn("carrier_name")
                .addExpression(SqlExpression.sum("pulse_duration").alias("topNetworks"))
                .fromTable(callsTable)
                .whereIsNotNull("carrier_name").and()
                .whereGreaterOrEqual("date", startTime).and()
                .whereLessThan("date", endTime)
                .groupBy("carrier_name")
                .orderByDesc("topNetworks")
                .limit(limit)
                .toString();

        // Query unique names from the top networks query
        final String topNetworksQueryName = SqlSelectBuilder.create().selectDistinct("carrier_name")
                .fromTable(callsTable.alias(String.format("(%s)", topNetworksQuery)))
                .toString();

        // Query incoming total duration and outgoing total duration of calls for the top networks
        final SqlSelectBuilder totalDurationQuery = SqlSelectBuilder.create()
                .addExpression(SqlExpression.sum("pulse_duration").alias("totalSms"))
                .addColumn("type")
                .addColumn("carrier_name")
                .fromTable(callsTable)
                .whereGreaterOrEqual("date", startTime).and()
                .whereLessThan("date", endTime).and()
                .whereIn("carrier_name", topNetworksQueryName)
                .groupBy("carrier_name")
                .groupBy("type")
                .orderByDesc("totalSms")
                .limit(limit*2);

        // The breakdown has no type filter and limits carrier_name with IN over the distinct names
        // of the top-carriers query, a single column as IN requires; limit*2 leaves room for a
        // type 1 and a type 2 row per carrier. durationSumPercentage exists only in the first
        // builder, so its cursor is the baseData the binders need.
        return new SqlSelectBuilder[] { selectBuilder, totalDurationQuery };
    }

    /**
     * baseData must already sit on a ranking row and is not moved; subquery is walked from its
     * first row to past its last on every call.
     */
    @Override
    public void bindDonutCard(Context context, ChartViewHolder chartHolder, final Cursor baseData, final Cursor subquery) {

        // The fraction is scaled and rounded to a whole percent: 0.256 becomes 25.6 and then 26.
        final int durationSumPercentage = Math.round(baseData.getFloat(baseData.getColumnIndex("durationSumPercentage")) * 100);
        final String carrierName = baseData.getString(baseData.getColumnIndex("carrier_name"));

        // Both stay 0 when subquery is null or empty, or has no row of that type for this carrier.
        int incomingValue = 0;
        int outgoingValue = 0;

        if (subquery != null && subquery.moveToFirst()) {
            do {
                // Every row is checked because the breakdown is sorted by totalSms rather than by
                // carrier; carrierName is never null here, since the ranking excludes null names.
                if (carrierName.equals(subquery.getString(subquery.getColumnIndex("carrier_name")))) {
                    final int type = subquery.getInt(subquery.getColumnIndex("type"));
                    if (type == 1) {
                        // Assigned rather than added, since grouping by carrier and type gives at
                        // most one row per pair; rows of any type other than 1 or 2 are skipped.
                        incomingValue = subquery.getInt(subquery.getColumnIndex("totalSms"));
                    }
                    else if (type == 2) {
                        outgoingValue = subquery.getInt(subquery.getColumnIndex("totalSms"));
                    }
                }
            } while (subquery.moveToNext());
        }

        chartHolder.donutChart.setPrimaryCenterText(Integer.toString(durationSumPercentage));
        chartHolder.donutChart.setSecondaryCenterText(carrierName.toUpperCase(Locale.US));
        chartHolder.outgoingText.setText(DateUtils2.formatDuration(outgoingValue));
        chartHolder.incomingText.setText(DateUtils2.formatDuration(incomingValue));

        // The donut shows the outgoing share: 60 incoming and 180 outgoing give 180 / 240 = 0.75.
        final int totalValue = incomingValue + outgoingValue;
        // With both values at 0 the division would be 0f / 0, which is NaN, so a zero pair is set
        // instead.
        if (totalValue == 0) {
            chartHolder.donutChart.setProgressPair(0f, 0f);
        } else {
            chartHolder.donutChart.setProgress(((float) outgoingValue) / totalValue);
        }
        chartHolder.incomingLabel.setVisibility(View.VISIBLE);
        chartHolder.outgoingLabel.setVisibility(View.VISIBLE);
    }

    @Override
    public void bindTextCard(Context context, NetworkRowViewHolder rowHolder, final Cursor baseData, final Cursor subquery) {

        final int durationSumPercentage = Math.round(baseData.getFloat(baseData.getColumnIndex("durationSumPercentage")) * 100);
        final String carrierName = baseData.getString(baseData.getColumnIndex("carrier_name"));

        int incomingValue = 0;
        int outgoingValue = 0;

        if (subquery != null && subquery.moveToFirst()) {
            do {
                if (carrierName.equals(subquery.getString(subquery.getColumnIndex("carrier_name")))) {
                    final int type = subquery.getInt(subquery.getColumnIndex("type"));
                    if (type == 1) {
                        incomingValue = subquery.getInt(subquery.getColumnIndex("totalSms"));
                    }
                    else if (type == 2) {
                        outgoingValue = subquery.getInt(subquery.getColumnIndex("totalSms"));
                    }
                }
            } while (subquery.moveToNext());
        }

        rowHolder.percentageText.setText(Integer.toString(durationSumPercentage));
        rowHolder.carrierText.setText(carrierName.toUpperCase(Locale.US));
        rowHolder.outgoingText.setText(DateUtils2.formatDuration(outgoingValue));
        rowHolder.incomingText.setText(DateUtils2.formatDuration(incomingValue));

        rowHolder.dateView.setVisibility(View.GONE);
        rowHolder.incomingText.setVisibility(View.VISIBLE);
        rowHolder.incomingLabel.setVisibility(View.VISIBLE);
        rowHolder.outgoingText.setVisibility(View.VISIBLE);
        rowHolder.outgoingLabel.setVisibility(View.VISIBLE);

    }

    @Override
    public SqlSelectBuilder buildQuery(Context context, DataRange dataRange) {

        final DbTable callsTable = CallsTable.getTable(context);

        // openGroup and closeGroup keep the OR in parentheses. Without them AND would bind
        // tighter, giving type = 1 OR (type = 2 AND the date bounds) and letting type 1 rows from
        // any date through.
        final SqlSelectBuilder selectBuilder = SqlSelectBuilder.create()
                .addExpression(SqlExpression.sum("pulse_duration").alias("value"))
                .addExpression(SqlExpression.strftime("'%H'").alias("hour"))
                .addColumn("type")
                .fromTable(callsTable)
                .openGroup()
                .whereEquals("type", 1).or()
                .whereEquals("type", 2).closeGroup().and()
                .whereGreaterOrEqual("date", dataRange.getStartMillis(context)).and()
                .whereLessThan("date", dataRange.getEndMillis(context))
                .groupBy("hour")
                .groupBy("type");
        return selectBuilder;
    }
}
