/*
 * Lists calls from the call log for a chosen time range, longest first, and binds them to card and
 * list views. buildRangeQuery selects rows with start <= date < end, keeps the filter's call
 * types, orders them by duration and caps the row count. bindContactView and bindListItem then
 * read the columns that query names, notably the total alias, date, type and lookup_uri. Detail
 * queries, cursor parsing and summary binding go to the GossipContacts singleton. The class is a
 * lazily created singleton; its parcel form carries no data, so unparceling returns that same
 * instance.
 */
package com.torviren.quavero.phone.contacttype;

import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.CallLog.Calls;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;

import com.torviren.quavero.DataRange;
import com.torviren.quavero.database.CallsTable;
import com.torviren.quavero.database.DbTable;
import com.torviren.quavero.filters.phonefilters.CombinedFilter;
import com.torviren.quavero.filters.phonefilters.Filter;
import com.torviren.quavero.phone.BarCardHolder;
import com.torviren.quavero.phone.GraphResult;
import com.torviren.quavero.phone.PhoneDetailFragment;
import com.torviren.quavero.phone.TopContactViewHolder;
import com.torviren.quavero.util.FormatUtils;
import com.torviren.quavero.util.PicassoLoader;
import com.torviren.quavero.util.SqlSelectBuilder;
import com.torviren.quavero.util.ViewUtils;
import com.torviren.quavero.widget.UserDetailGraph;
import com.squareup.picasso.Picasso;

import java.util.Locale;

public class TalkativeContacts extends ContactsType {
	/**
	 * Creates the instance on the first call and returns that same object on every later call.
	 */
	public static TalkativeContacts getInstance() {
		if (instance == null) {
			instance = new TalkativeContacts();
		}

		return instance;
	}

	private static TalkativeContacts instance;

	/**
	 * Private so that getInstance is the only way to obtain an instance.
	 */
	private TalkativeContacts() {
		super();
	}

	@Override
	public SqlSelectBuilder buildRangeQuery(final Context context,
			final DataRange range, final Filter filter, final int limit) {
		// Both bounds become decimal strings of epoch milliseconds; with the conditions below they
		// select calls with start <= date < end.
		String min = Long.toString(range.getStartMillis(context));
		String max = Long.toString(range.getEndMillis(context));

		final DbTable callsTable = CallsTable.getTable(context);

		// pulse_duration is selected under the alias total, which orderByDesc sorts on and both
		// bind methods read back; limit caps how many rows come back.
		SqlSelectBuilder builder = SqlSelectBuilder
				.create()
				.addColumn(Contacts.DISPLAY_NAME)
				.addColumn(Contacts._ID)
				.addColumn("lookup_uri")
				.addColumn(Calls.CACHED_NORMALIZED_NUMBER)
				.addColumn("carrier_name")
				.addColumn(
						String.format(Locale.US, "%s AS %s", "pulse_duration",
								"total")).addColumn(Calls.DATE)
				.addColumn(Data.PHOTO_ID).addColumn(Calls.TYPE)

				.fromTable(callsTable).and()
				.whereGreaterOrEqual(Calls.DATE, min).and()
				.whereLessThan(Calls.DATE, max).orderByDesc("total")
				.limit(limit);

		// A CombinedFilter matches both directions, so the type condition becomes incoming OR
		// outgoing, grouped so that the OR is joined to the date conditions as a single term.
		if (filter instanceof CombinedFilter) {
			builder.and().openGroup()
					.whereEquals(Calls.TYPE, Calls.INCOMING_TYPE).or()
					.whereEquals(Calls.TYPE, Calls.OUTGOING_TYPE)
					.closeGroup();
		} else {
			// Any other filter adds one condition: rows match only where the stored call type
			// equals the filter's type code.
			builder.and().whereEquals(Calls.TYPE, filter.getTypeCode());
		}

		return builder;
	}

	@Override
	public void bindContactView(Context context,
			final TopContactViewHolder holder, Cursor cursor, Filter filter) {
		// and here is binding part
		ViewUtils.bindName(holder.nameView, cursor);
		ViewUtils.bindNumber(holder.numberView, cursor);
		// lookup_uri is the column selected in buildRangeQuery; PicassoLoader uses it to load the
		// contact image into a circular view.
		String lookupKey = cursor.getString(cursor
				.getColumnIndex("lookup_uri"));
		PicassoLoader.loadCircular(Picasso.with(context), holder.contactImage, lookupKey);

		// total is read as an int and narrowed back to int for formatting, so the long variable
		// never holds more than an int range.
		long total = cursor.getInt(cursor.getColumnIndex("total"));
		long date = cursor.getLong(cursor.getColumnIndex(Calls.DATE));

		String totalStr = FormatUtils.formatDuration(context, (int) total);
		// The date reads relative to now at one-second resolution; a call older than a week is
		// shown as an absolute date instead.
		String dateStr = DateUtils.getRelativeDateTimeString(context, date,
				DateUtils.SECOND_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, 0)
				.toString();

		// Incoming rows show the duration in incomingText with progress 0. Outgoing rows use
		// countView with progress 1. Other call types change only countView2, so the other views
		// keep whatever they were last bound with.
		switch (cursor.getInt(cursor.getColumnIndex(Calls.TYPE))) {
		case Calls.INCOMING_TYPE:
			holder.incomingText.setText(totalStr);
			holder.countView2.setText(dateStr);
			holder.secondaryView.setVisibility(View.GONE);
			holder.tertiaryView.setVisibility(View.VISIBLE);
			holder.setProgress(0.0f);
			break;
		case Calls.OUTGOING_TYPE:
			holder.countView.setText(totalStr);
			holder.countView2.setText(dateStr);
			holder.tertiaryView.setVisibility(View.GONE);
			holder.secondaryView.setVisibility(View.VISIBLE);
			holder.setProgress(1.0f);
			break;
		}

		// countView2 is made visible for every call type, including types whose switch branch
		// never set its text.
		holder.countView2.setVisibility(View.VISIBLE);

	}

	/**
	 * Here is binding each row in listView
	 */
	@Override
	public void bindListItem(Context context, BarCardHolder holder,
			Cursor cursor, Filter filter) {
		// These literal names are the values of Contacts.DISPLAY_NAME and
		// Calls.CACHED_NORMALIZED_NUMBER selected by buildRangeQuery; the number is used when the
		// name is null or empty.
		String name = cursor.getString(cursor
				.getColumnIndex("display_name"));

		if (TextUtils.isEmpty(name)) {
			name = cursor.getString(cursor
					.getColumnIndex("normalized_number"));
		}

		long total = cursor.getInt(cursor.getColumnIndex("total"));
		long date = cursor.getLong(cursor.getColumnIndex(Calls.DATE));

		String totalStr = FormatUtils.formatDuration(context, (int) total);
		String dateStr = DateUtils.getRelativeDateTimeString(context, date,
				DateUtils.SECOND_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, 0)
				.toString();

		// All views start out visible so that a recycled holder begins from a known state; for
		// call types other than incoming and outgoing they stay visible and keep their previous
		// text.
		holder.dateView.setVisibility(View.VISIBLE);
		holder.incomingText.setVisibility(View.VISIBLE);
		holder.incomingLabel.setVisibility(View.VISIBLE);
		holder.outgoingText.setVisibility(View.VISIBLE);
		holder.outgoingLabel.setVisibility(View.VISIBLE);
		holder.dateView.setText(dateStr);

		switch (cursor.getInt(cursor.getColumnIndex(Calls.TYPE))) {
		// Incoming calls show only the incoming text and label, which hold the duration; outgoing
		// calls show only the outgoing pair.
		case Calls.INCOMING_TYPE:
			holder.incomingText.setVisibility(View.VISIBLE);
			holder.incomingLabel.setVisibility(View.VISIBLE);
			holder.outgoingText.setVisibility(View.GONE);
			holder.outgoingLabel.setVisibility(View.GONE);
			holder.incomingText.setText(totalStr);
			break;
		case Calls.OUTGOING_TYPE:
			holder.incomingText.setVisibility(View.GONE);
			holder.incomingLabel.setVisibility(View.GONE);
			holder.outgoingText.setVisibility(View.VISIBLE);
			holder.outgoingLabel.setVisibility(View.VISIBLE);
			holder.outgoingText.setText(totalStr);
			break;
		}

		holder.nameView.setText(name);

		String lookupKey = cursor.getString(cursor
				.getColumnIndex("lookup_uri"));

		PicassoLoader.loadCircular(Picasso.with(context), holder.contactImage, lookupKey);
	}

	/**
	 * A contact's graph shows its call time per period, as for GossipContacts.
	 */
	@Override
	public void bindSummary(final GraphResult resullt,
			PhoneDetailFragment phoneDetailFragment) {
		GossipContacts.getInstance().bindSummary(resullt, phoneDetailFragment);
	}

	@Override
	public GraphResult parseCursor(UserDetailGraph.MetaData metaData,
			Cursor cursor) {
		// Parsing and buildDetailQuery both go to GossipContacts, so the cursor parsed here has
		// the columns that its detail query produces.
		return GossipContacts.getInstance().parseCursor(metaData, cursor);
	}

	@Override
	public SqlSelectBuilder buildDetailQuery(final Context context,
			UserDetailGraph.MetaData metaData, String lookupKey) {
		return GossipContacts.getInstance().buildDetailQuery(context, metaData, lookupKey);
	}

	@Override
	public int getGroupSize(int dataSize) {
		// Returns 0 whatever dataSize is.
		return 0;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Writes nothing; TalkativeContactsCreator reads nothing back and returns the singleton, so
	 * the two sides stay in step.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
	}

	/**
	 * A parceled TalkativeContacts comes back as the object from getInstance(), not as a new copy.
	 */
	public static final Parcelable.Creator<TalkativeContacts> CREATOR = new TalkativeContactsCreator();
}
