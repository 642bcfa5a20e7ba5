/*
 * Shows a per-contact SMS graph. createLoader builds a SQL query whose grouping depends on the
 * graph level in the metadata, and SmsDetailLoader runs it. buildGraphData turns each row into a
 * GraphEntry, and showGraphData fills the adapter, the two count labels and the progress circle.
 * Every query groups by a derived first_group_by key and by type, and reads only rows of type 1 or
 * 2 for the contact's normalized number. Tapping a column drills down by opening a new
 * SmsDetailFragment one level lower.
 */
package com.torviren.quavero.sms;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.TextView;

import com.torviren.quavero.R;
import com.torviren.quavero.analytics.AnalyticsTracker;
import com.torviren.quavero.analytics.StatsCategory;
import com.torviren.quavero.database.DbTable;
import com.torviren.quavero.database.UsageDatabase;
import com.torviren.quavero.phone.CallCountCursorBuilder;
import com.torviren.quavero.phone.ContactDetailFragment;
import com.torviren.quavero.phone.GraphEntry;
import com.torviren.quavero.phone.GraphResult;
import com.torviren.quavero.phone.PhoneFragment.TopContact;
import com.torviren.quavero.util.SqlSelectBuilder;
import com.torviren.quavero.widget.DataSource;
import com.torviren.quavero.widget.GraphItem;
import com.torviren.quavero.widget.UserDetailGraph;
import com.torviren.quavero.widget.UserImageCircle;

import java.util.Locale;

public class SmsDetailFragment extends ContactDetailFragment {

    /**
     * Set in createGraphAdapter; showGraphData skips updating it while it is null.
     */
    private SmsGraphAdapter adapter;

    @Override
    protected void showGraphData(GraphResult result) {
        if (adapter!=null) {
            adapter.setGraphData(result);
        }
        View root = getView();
        TextView inView = (TextView) root.findViewById(R.id.incoming);
        TextView outView = (TextView) root.findViewById(R.id.outgoing);
        TextView inLabel = (TextView) root.findViewById(R.id.incoming_label);
        TextView outLabel = (TextView) root.findViewById(R.id.outgoing_label);
        inLabel.setText(R.string.received_label);
        outLabel.setText(R.string.sent_label);
        // outSms first collects the height of every entry, and the type 2 share is then subtracted
        // from it. For example, entries of 4 (type 1) and 3 (type 2) give inSms 3 and outSms 7 - 3
        // = 4.
        int inSms = 0;
        int outSms = 0;
        for (GraphEntry entry : result.graphData) {
            outSms += entry.height;
            if (entry.type == 2) {
                inSms += entry.height;
            }
        }
        outSms -= inSms;
        outView.setText(getString(R.string.x_sms, inSms));
        inView.setText(getString(R.string.x_sms, outSms));

        UserImageCircle circle = (UserImageCircle)root.findViewById(R.id.userCircle);
        // Each count is divided by the total, with a zero total replaced by 1 so an empty graph
        // yields 0 and 0 instead of NaN. Counts of 3 and 1 give 0.75 and 0.25.
        circle.setProgressPair((float)inSms / (outSms+inSms==0?1:outSms+inSms), (float)outSms / (outSms+inSms==0?1:outSms+inSms));
    }

    @Override
    protected Loader<Cursor> createLoader(UserDetailGraph.MetaData md, String normalizedNumber) {
        // startLoader only builds the query; the loader runs it in loadInBackground.
        final SqlSelectBuilder query = startLoader(md, normalizedNumber);
        return new SmsDetailLoader(getActivity(), query, md, normalizedNumber);
    }

    @Override
    protected GraphResult buildGraphData(UserDetailGraph.MetaData md, Cursor cursor) {
        // At level 2 the query returns ungrouped rows with raw dates, so they are grouped here in
        // memory with SmsGroupKeyResolver before the entries are read.
        if(md.level == 2) {
            cursor = CallCountCursorBuilder.buildGroupedCursor(cursor, new SmsGroupKeyResolver(this));
        }
        GraphResult result = new GraphResult();
        if(cursor.moveToFirst()) {
            do {
                GraphEntry ge = new GraphEntry();
                // STRFTIME returns text, so the key is parsed, and '03' becomes 3. At level 4 the
                // key is an integer from CAST, read back through getString.
                ge.groupBy = Integer.parseInt(cursor.getString(cursor.getColumnIndex("first_group_by")));
                // Despite its name, durationSum holds the COUNT or SUM of messages for the group.
                ge.height = cursor.getInt(cursor.getColumnIndex("durationSum"));
                ge.type = cursor.getInt(cursor.getColumnIndex("type"));
                result.graphData.add(ge);
            } while(cursor.moveToNext());
        }
        result.metaData = md;
        return result;
    }

    /**
     * Builds the SELECT for the graph level. Levels 0 and 1 group by weekday (STRFTIME %w, 0 to
     * 6), level 3 by month, level 5 by year and level 4 by two-month bucket through a subquery,
     * while level 2 selects raw dates for in-memory grouping. Dates are stored in milliseconds and
     * divided by 1000 for SQLite's unixepoch modifier. Each %% in a format string becomes a
     * literal %.
     */
    private SqlSelectBuilder startLoader(UserDetailGraph.MetaData md, String normalizedNumber) {
                DbTable smsTable = UsageDatabase.getInstance(getActivity()).smsTable;
                final SqlSelectBuilder query = SqlSelectBuilder.create()
                        .addColumn("_id").addColumn("display_name")
                        .addColumn("type");
                if(md.level == 0 || md.level == 1) {
                    String groupBy = "first_group_by";
                    query.addColumn(String.format("STRFTIME('%%w', %s / 1000, 'unixepoch', 'localtime') AS %s", "date", groupBy));
                    // Each branch ends with and(), so the contact and type conditions appended
                    // after the branches join this date range.
                    query.whereGreaterOrEqual("date", md.minDate).and().whereLessThan("date", md.maxDate).and();
                } else if (md.level == 5) {
                    String groupBy = "first_group_by";
                    query.addColumn(String.format("STRFTIME('%%Y', %s / 1000, 'unixepoch', 'localtime') AS %s", "date", groupBy));
                    query.whereGreaterOrEqual("date", md.minDate).and().whereLessThan("date", md.maxDate).and();
                } else if (md.level == 3) {
                    String groupBy = "first_group_by";
                    query.addColumn(String.format("STRFTIME('%%m', %s / 1000, 'unixepoch', 'localtime') AS %s", "date", groupBy));
                    query.whereGreaterOrEqual("date", md.minDate).and().whereLessThan("date", md.maxDate).and();
                } else if (md.level == 2) {
                    query.addColumn("date");
                    // This level has no aggregate and no GROUP BY, so every matching message row
                    // is returned.
                    query.whereGreaterOrEqual("date", md.minDate).and().whereLessThan("date", md.maxDate).and();
                } else if (md.level == 4) {
                    String groupBy = "first_group_by";
                    // Per-month counts in a subquery; the outer query folds them into two-month buckets
                    SqlSelectBuilder inner = SqlSelectBuilder.create()
                            .addColumn(String.format("STRFTIME('%%m', %s / 1000, 'unixepoch', 'localtime') AS %s", "date", "month"))
                            .addColumn("_id")
                            .addColumn("display_name")
                            .addColumn("type")
                            .addColumn("date")
                            .addColumn("normalized_number")
                            .addColumn(String.format("COUNT(*) AS TWO_MONTH_SUM"))
                            .fromTable(smsTable)
                            .whereGreaterOrEqual("date", md.minDate).and().whereLessThan("date", md.maxDate).and().whereEquals("normalized_number", DatabaseUtils.sqlEscapeString(String.valueOf(normalizedNumber)))
                            .groupBy("month").groupBy("type");
                    // From here the outer query reads from the subquery instead of the table. Its
                    // own WHERE clause gets only the contact and type conditions, because the date
                    // range is applied inside the subquery.
                    smsTable = smsTable.alias("(" + inner.toString() + ")");
                    // Folds month numbers into pairs. Month 1 gives 0.5 + 0.5 = 1, month 2 gives
                    // 1.5 truncated to 1, months 3 and 4 both give 2, and December gives 6.5
                    // truncated to 6.
                    query.addColumn(String.format(Locale.US, "CAST((%s/CAST(2 AS REAL))+0.5 AS INTEGER) AS %s", "month", groupBy));
                }
                if (md.level == 3 || md.level == 1 || md.level == 0 || md.level == 5) {
                    query.addColumn(String.format(Locale.US, "COUNT(*) AS %s", "durationSum"));
                    query.groupBy("first_group_by").groupBy("type");
                } else if (md.level == 4) {
                    // Adds up the per-month counts of the two months in each bucket, separately
                    // for each type.
                    query.addColumn(String.format(Locale.US, "SUM(TWO_MONTH_SUM) AS %s", "durationSum"));
                    query.groupBy("first_group_by").groupBy("type");
                }
                query.fromTable(smsTable);
                // Restricts every level to the contact's number and to rows of type 1 or 2. The OR
                // is bracketed so it does not bind looser than the surrounding ANDs.
                query.whereEquals("normalized_number", normalizedNumber).and().openGroup().whereEquals("type", 1).or().whereEquals("type", 2).closeGroup();
        return query;
    }
    @Override
    protected void onColumnClick(GraphItem column) {
        // The column's own metadata object is changed in place and handed to the new fragment.
        final UserDetailGraph.MetaData newMetadata = column.metaData;
        AnalyticsTracker.logEventWithCategory(getActivity(),getString(R.string.screen_sms_graph),StatsCategory.UsageStats.getLabel(),getString(R.string.action_sms_graphp_click));
        // Levels 0 and 1 are the lowest, so a tap there only logs the event. Any other level opens
        // a new fragment one level down with the same contact.
        if (newMetadata.level != 1 && newMetadata.level != 0) {
            newMetadata.level--;
            final Bundle args = new Bundle();
            args.putParcelable("contact", contact);
            args.putParcelable("meta", newMetadata);
            final SmsDetailFragment fragment = new SmsDetailFragment();
            fragment.setArguments(args);
            replaceWith(fragment, null);
        }
    }

    @Override
    protected void clearGraph() {
        ((android.support.v7.app.AppCompatActivity)getActivity()).getSupportActionBar().setTitle(R.string.dashboard_detail_fragment_title_sms);

        final View root = getView();
        TextView inView = (TextView)root.findViewById(R.id.in);
        inView.setText(R.string.received);
        TextView outView = (TextView)root.findViewById(R.id.out);
        outView.setText(R.string.sent);
    }

    @Override
    protected DataSource createGraphAdapter(TopContact contact) {
        this.adapter = new SmsGraphAdapter(getActivity(), contact);
        return adapter;
    }
}
