/*
 * Builds the SQL and binds the rows for the incoming-only view, where the ranking, its shares and
 * the hourly chart count only type 1 calls. buildSubQueries returns the ranking and a per-carrier,
 * per-type breakdown for the top carriers; the bind methods read one ranking row and scan the
 * whole breakdown for it. The styling methods show the incoming text and labels and hide the
 * outgoing labels, while the bar and progress accessors keep incoming first. There are no instance
 * fields, so parceling carries no data.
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
 * Filter for incoming calls (type = 1).
 */
public class IncomingFilter extends Filter {

    private static IncomingFilter instance;

    /**
     * Returns the single shared instance, creating it on first use; the no-argument constructor is
     * private, so other code goes through here or the parcel constructor.
     */
    public static IncomingFilter getInstance() {
        if (instance == null) {
            instance = new IncomingFilter();
        }
        return instance;
    }

    public static final Parcelable.Creator<Filter> CREATOR = new IncomingFilterCreator();

    /**
     * Reads nothing because writeToParcel writes nothing; the two must change together.
     */
    IncomingFilter(final Parcel in) {
        // Stateless; nothing to read from the parcel.
    }

    private IncomingFilter() {

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
    }

    @Override
    public int getTypeCode() {
        // Matches the type 1 condition used in buildSubQueries and buildQuery.
        return 1;
    }

    @Override
    public String getName() {
        return "inner_sum";
    }

    @Override
    public int getOrder(){
        return 0;
    }

    /**
     * The outgoing views are hidden, but getBarSecondView still returns outgoingText, so a value
     * written there stays out of sight.
     */
    @Override
    public void styleBarCard(BarCardHolder barHolder) {
        barHolder.dateView.setVisibility(View.GONE);
        barHolder.incomingText.setVisibility(View.VISIBLE);
        barHolder.incomingLabel.setVisibility(View.VISIBLE);

        barHolder.outgoingText.setVisibility(View.GONE);
        barHolder.outgoingLabel.setVisibility(View.GONE);
    }

    @Override
    public TextView getBarFirstView(BarCardHolder barHolder) {
        return barHolder.incomingText;
    }

    @Override
    public TextView getBarSecondView(BarCardHolder barHolder) {
        return barHolder.outgoingText;
    }

    /**
     * Unlike CombinedFilter, this also makes directionView visible.
     */
    @Override
    public void styleProgressRow(TopContactViewHolder holder) {
        holder.incomingLabel.setVisibility(View.VISIBLE);
        holder.outgoingLabel.setVisibility(View.GONE);
        holder.directionView.setVisibility(View.VISIBLE);
    }

    @Override
    public void applyProgress(TopContactViewHolder holder, final float progress) {
        // The progress value is used as given; OutgoingFilter mirrors it with 1 - progress.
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
     * Ranks carriers by incoming duration only: the inner query, the total used for the share and
     * the top-carriers list all add type = 1, so each share is a part of all incoming time. The
     * breakdown has no type filter, so for each top carrier it also returns the outgoing sum.
     */
    @Override
    public SqlSelectBuilder[] buildSubQueries(Context context, final DataRange dataRange, int limit) {

        final DbTable callsTable = CallsTable.getTable(context);
        final String startTime = Long.toString(dataRange.getStartMillis(context));
        // The bounds form a half-open range, date >= start and date < end, shared by every query
        // below.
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
                .whereLessThan("date", endTime).and()
                .whereEquals("type", 1)
                .groupBy("carrier_name")
                .havingGreaterThan("durationSum", 0);

        // Share = the carrier's incoming durationSum * 1.0 / all incoming duration in range; for
        // example, 450 of 1800 gives 0.25. The denominator keeps the non-null carrier condition,
        // so calls without a carrier count toward neither side.
        final String durationSumQueryPercent = String.format(
                "%s * 1.0 / (%s) AS %s",
                "durationSum",
                SqlSelectBuilder.create().addExpression(SqlExpression.sum("pulse_duration"))
                        .fromTable(callsTable)
                        .whereIsNotNull("carrier_name").and()
                        .whereGreaterOrEqual("date", startTime).and()
                        .whereLessThan("date", endTime).and()
                        .whereEquals("type", 1).toString(),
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
                .whereLessThan("date", endTime).and()
                .whereEquals("type", 1)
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

        // The ranking must be bound as baseData and the breakdown as subquery. limit*2 leaves a
        // type 1 and a type 2 row per top carrier, and a limit of -1 from getQueries becomes -2.
        return new SqlSelectBuilder[] { selectBuilder, totalDurationQuery };
    }

    @Override
    public void bindDonutCard(Context context, ChartViewHolder chartHolder, final Cursor baseData, final Cursor subquery) {

        // Rounded whole percent of incoming time: 0.25 gives 25, and 0.004 gives 0.
        final int durationSumPercentage = Math.round(baseData.getFloat(baseData.getColumnIndex("durationSumPercentage")) * 100);
        final String carrierName = baseData.getString(baseData.getColumnIndex("carrier_name"));

        int incomingValue = 0;
        int outgoingValue = 0;

        // A null or empty breakdown leaves both values at 0; baseData must already be positioned
        // and stays where it is.
        if (subquery != null && subquery.moveToFirst()) {
            do {
                // Scans all rows, since the breakdown is ordered by totalSms and a carrier's rows
                // need not be adjacent.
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

        chartHolder.donutChart.setPrimaryCenterText(Integer.toString(durationSumPercentage));
        // Locale.US keeps the upper-casing independent of the device locale.
        chartHolder.donutChart.setSecondaryCenterText(carrierName.toUpperCase(Locale.US));
        chartHolder.outgoingText.setText(DateUtils2.formatDuration(outgoingValue));
        chartHolder.incomingText.setText(DateUtils2.formatDuration(incomingValue));

        // Even here the donut shows the outgoing share of both directions: 240 incoming and 60
        // outgoing give 60 / 300 = 0.2.
        final int totalValue = incomingValue + outgoingValue;
        // 0f / 0 would yield NaN, so carriers with both values at zero get an empty pair.
        if (totalValue == 0) {
            chartHolder.donutChart.setProgressPair(0f, 0f);
        } else {
            chartHolder.donutChart.setProgress(((float) outgoingValue) / totalValue);
        }
        chartHolder.incomingLabel.setVisibility(View.VISIBLE);
        // Only the label is hidden; outgoingText was still filled above, and its visibility is not
        // changed here.
        chartHolder.outgoingLabel.setVisibility(View.GONE);
    }

    /**
     * Reads the same values as bindDonutCard under the same cursor rules and writes them to a text
     * row.
     */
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

        // Visibility is set on every bind, so the row shows the incoming pair and hides the
        // outgoing pair and date, whatever an earlier bind left.
        rowHolder.dateView.setVisibility(View.GONE);
        rowHolder.incomingText.setVisibility(View.VISIBLE);
        rowHolder.incomingLabel.setVisibility(View.VISIBLE);

        rowHolder.outgoingText.setVisibility(View.GONE);
        rowHolder.outgoingLabel.setVisibility(View.GONE);
    }

    /**
     * Sums incoming pulse_duration per hour in [start, end); with type fixed to 1, the type
     * grouping yields one row per hour.
     */
    @Override
    public SqlSelectBuilder buildQuery(Context context, DataRange dataRange) {

        final DbTable callsTable = CallsTable.getTable(context);

        final SqlSelectBuilder selectBuilder = SqlSelectBuilder.create()
                .addExpression(SqlExpression.sum("pulse_duration").alias("value"))
                .addExpression(SqlExpression.strftime("'%H'").alias("hour"))
                .addColumn("type")
                .fromTable(callsTable)
                .whereEquals("type", 1).and()
                .whereGreaterOrEqual("date", dataRange.getStartMillis(context)).and()
                .whereLessThan("date", dataRange.getEndMillis(context))
                .groupBy("hour")
                .groupBy("type");
        return selectBuilder;
    }
}
