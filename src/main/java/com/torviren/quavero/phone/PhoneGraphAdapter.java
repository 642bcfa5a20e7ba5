/*
 * Feeds a chart widget with one GraphItem per time bucket. setGraphData first builds empty buckets
 * for the MetaData level and records in indexByKey which position each group key maps to. It then
 * writes each GraphEntry's height into its bucket: type 1 goes to startIndex, other types to
 * endIndex. getItemOffset and getSectionCount share groupSize, so the section count reflects the
 * last offset computed.
 */
package com.torviren.quavero.phone;

import android.content.Context;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.torviren.quavero.util.Logger;
import com.torviren.quavero.widget.DataSource;
import com.torviren.quavero.widget.GraphItem;
import com.torviren.quavero.widget.UserDetailGraph.MetaData;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public abstract class PhoneGraphAdapter extends DataSource {
	/**
	 * Set only as a side effect of getItemOffset; it stays 0 until that method has run.
	 */
	private int groupSize;
	private SparseArray<GraphItem> items = new SparseArray<GraphItem>();
	/**
	 * Maps a GraphEntry.groupBy value to a bucket position. Each build method decides the key
	 * form: weekday, week of month, month, two-month index or year.
	 */
	private SparseIntArray indexByKey = new SparseIntArray();

	public PhoneGraphAdapter(Context context, PhoneFragment.TopContact setting) {
		super();
	}

	public void setGraphData(GraphResult result) {
		// A null result leaves the current buckets in place and sends no change notification.
		if (result == null) {
			return;
		}
		// Both maps are cleared so keys from a previous level cannot point at stale buckets.
		items.clear();
		indexByKey.clear();
		final MetaData metaData = result.metaData;
		// level codes: 0/1 days, 2 weeks, 3 months, 4 two-month spans, 5 years
		if (metaData.level == 0 || metaData.level == 1) {
			// A level outside 0 to 5 builds no buckets, so every entry below is logged and
			// skipped.
			buildDayItems(metaData);
		} else if (metaData.level == 3) {
			buildMonthItems(metaData);
		} else if (metaData.level == 2) {
			buildWeekItems(metaData);
		} else if (metaData.level == 4) {
			buildBiMonthItems(metaData);
		} else if (metaData.level == 5) {
			buildYearItems(metaData);
		}
		for (GraphEntry graphItem : result.graphData) {
			final int groupBy = graphItem.groupBy;
			// An entry whose key has no bucket is logged together with the whole key map and then
			// dropped, instead of failing the update.
			final int index = indexByKey.get(groupBy, -1);
			if (index == -1) {
				StringBuilder builder = new StringBuilder();
				for (int i = 0; i < indexByKey.size(); i++) {
					builder.append("index:" + i + " key:" + indexByKey.keyAt(i) + " value:" + indexByKey
							.valueAt(i));
				}
				Logger.d("GraphToVisualMapping ERROR",
						"key not found for:" + groupBy + " Meta: " + metaData + " Mapping:" + builder);
				continue;
			}
			GraphItem item = items.get(index);
			// Each bucket keeps one value per side. A later entry with the same key and type
			// overwrites the earlier one rather than adding to it.
			if (graphItem.type == 1) {
				item.startIndex = graphItem.height;
			} else {
				item.endIndex = graphItem.height;
			}
		}
		notifyDataSetChanged();
	}

	/**
	 * Builds six yearly buckets starting at minDate's year. Each is keyed by the full calendar
	 * year, labelled with its two-digit form, and given a metadata copy narrowed to one year from
	 * its start.
	 */
	private void buildYearItems(MetaData metaData) {
		final Calendar calendar = Calendar.getInstance(Locale.US);
		final long firstDay = metaData.minDate;
		calendar.setTimeInMillis(firstDay);
		final SimpleDateFormat formatter = new SimpleDateFormat("yy", Locale.US);
		for (int i = 0; i < 6; i++) {
			final GraphItem item = new GraphItem();
			final int year = calendar.get(Calendar.YEAR);
			indexByKey.put(year, i);
			item.label = formatter.format(calendar.getTime());
			item.metaData = MetaData.copy(metaData);
			item.metaData.minDate = calendar.getTimeInMillis();
			calendar.add(Calendar.YEAR, 1);
			item.metaData.maxDate = calendar.getTimeInMillis();
			items.append(i, item);
		}
	}

	/**
	 * Builds two monthly buckets keyed by 1-based month, while the labels index the 0-based array.
	 * For example, a minDate in December gives keys 12 and 1, labelled Dec and Jan.
	 */
	private void buildMonthItems(MetaData metaData) {
		final Calendar calendar = Calendar.getInstance(Locale.US);
		final long firstDay = metaData.minDate;
		calendar.setTimeInMillis(firstDay);
		final DateFormatSymbols dateFormatSymbols = new DateFormatSymbols(Locale.US);
		final String[] months = dateFormatSymbols.getShortMonths();
		for (int i = 0; i < 2; i++) {
			final GraphItem item = new GraphItem();
			final int calMonth = calendar.get(Calendar.MONTH) + 1;
			indexByKey.put(calMonth, i);
			item.label = months[calendar.get(Calendar.MONTH)];
			item.metaData = MetaData.copy(metaData);
			item.metaData.minDate = calendar.getTimeInMillis();
			calendar.add(Calendar.MONTH, 1);
			item.metaData.maxDate = calendar.getTimeInMillis();
			items.append(i, item);
		}
	}

	/**
	 * Builds six two-month buckets keyed 1 to 6 by position, not by calendar month. Each label
	 * joins the first letters of both months; starting in January this gives J/F, M/A, M/J, J/A,
	 * S/O and N/D.
	 */
	private void buildBiMonthItems(MetaData metaData) {
		final Calendar calendar = Calendar.getInstance(Locale.US);
		final long firstDay = metaData.minDate;
		calendar.setTimeInMillis(firstDay);
		final DateFormatSymbols dateFormatSymbols = new DateFormatSymbols(Locale.US);
		final String[] months = dateFormatSymbols.getShortMonths();
		for (int i = 0; i < 6; i++) {
			final GraphItem item = new GraphItem();
			indexByKey.put(i + 1, i);
			int firstMonth = calendar.get(Calendar.MONTH);
			item.label = months[firstMonth].substring(0, 1) + "/" + months[firstMonth + 1]
					.substring(0, 1);
			item.metaData = MetaData.copy(metaData);
			item.metaData.minDate = calendar.getTimeInMillis();
			calendar.add(Calendar.MONTH, 2);
			item.metaData.maxDate = calendar.getTimeInMillis();
			items.append(i, item);
		}
	}

	/**
	 * Builds one bucket per WEEK_OF_MONTH value of minDate's month, keyed the same way as
	 * WeekKeyFunction. The first bucket starts on the 1st and later ones on Sunday. For a month
	 * that begins on a Wednesday, W 1 covers the 1st up to Sunday the 5th, and W 2 covers the 5th
	 * up to the 12th.
	 */
	private void buildWeekItems(MetaData metaData) {
		final Calendar calendar = Calendar.getInstance(Locale.US);
		final long firstDay = metaData.minDate;
		calendar.setTimeInMillis(firstDay);
		calendar.set(Calendar.DAY_OF_MONTH, 1);
		final int actualMaximum = calendar.getActualMaximum(Calendar.WEEK_OF_MONTH);
		for (int i = 0; i < actualMaximum; i++) {
			final GraphItem item = new GraphItem();
			final int weekOfMonth = calendar.get(Calendar.WEEK_OF_MONTH);
			indexByKey.put(weekOfMonth, i);
			item.label = "W " + (i + 1);
			item.metaData = MetaData.copy(metaData);
			if (i != 0) {
				// week should be normalized to be first day of its week
				calendar.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
			}
			item.metaData.minDate = calendar.getTimeInMillis();
			if (i == actualMaximum - 1) {
				final int maxDay = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
				// Setting a day past the month's last day makes the lenient Calendar roll over, so
				// the final bucket ends on the 1st of the next month.
				calendar.set(Calendar.DAY_OF_MONTH, maxDay + 1);
			} else {
				// Adding a week and then going back to Sunday makes each bucket end exactly where
				// the next one starts.
				calendar.add(Calendar.WEEK_OF_MONTH, 1);
				calendar.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
			}
			item.metaData.maxDate = calendar.getTimeInMillis();
			items.append(i, item);
		}
	}

	/**
	 * Builds seven day buckets ending the day before maxDate's day: the calendar steps back seven
	 * days, then forward one day per item. Keys are DAY_OF_WEEK minus one, so Sunday is 0. Labels
	 * use the unshifted value because getShortWeekdays is indexed from Calendar.SUNDAY. Unlike the
	 * other levels, every item shares the original MetaData.
	 */
	private void buildDayItems(MetaData metaData) {
		final Calendar calendar = Calendar.getInstance(Locale.US);
		final long lastDay = metaData.maxDate;
		calendar.setTimeInMillis(lastDay);
		final DateFormatSymbols dateFormatSymbols = new DateFormatSymbols(Locale.US);
		final String[] weekdays = dateFormatSymbols.getShortWeekdays();
		calendar.add(Calendar.DAY_OF_YEAR, -7);
		for (int i = 0; i < 7; i++) {
			final GraphItem item = new GraphItem();
			int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK) - 1;
			indexByKey.put(dayOfWeek, i);
			item.label = weekdays[calendar.get(Calendar.DAY_OF_WEEK)];
			item.metaData = metaData;
			items.append(i, item);
			calendar.add(Calendar.DAY_OF_YEAR, 1);
		}
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	@Override
	public GraphItem getItem(int position) {
		return items.get(position);
	}

	/**
	 * Moves position forward to the nearest following multiple of groupCount times 4, 5 or 6, and
	 * stores the chosen factor in groupSize. Ties prefer 4, then 5. The distance is never zero,
	 * and groupCount must be positive because it is used as a modulus. Example: position 7 with
	 * groupCount 1 gives distances 1, 3 and 5, so groupSize becomes 4 and the result is 8.
	 */
	@Override
	public int getItemOffset(int position, int groupCount) {
		final int toGroupOf4 = (groupCount * 4) - (position % (groupCount * 4));
		final int toGroupOf5 = (groupCount * 5) - (position % (groupCount * 5));
		final int toGroupOf6 = (groupCount * 6) - (position % (groupCount * 6));
		int target = Math.min(toGroupOf4, Math.min(toGroupOf5, toGroupOf6));
		if (target == toGroupOf4) {
			groupSize = 4;
		} else {
			if (target == toGroupOf5) {
				groupSize = 5;
			} else {
				groupSize = 6;
			}
		}
		position += target;
		return position;
	}

	@Override
	public int getSectionCount() {
		return groupSize;
	}

	/**
	 * A bucket is selectable when startIndex plus endIndex is 0, as for a bucket that received no
	 * entries. isSectionHeader is its exact negation.
	 */
	@Override
	public boolean isSelectable(int position) {
		GraphItem item = items.get(position);
		return (item.startIndex + item.endIndex) == 0;
	}

	@Override
	public boolean isSectionHeader(int position) {
		return !isSelectable(position);
	}
}
