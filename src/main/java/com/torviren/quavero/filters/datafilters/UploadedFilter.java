/*
 * Ranks apps by sent bytes in a time range and shows only the upload figures and the app icon in
 * summary rows and list items. buildQuery keeps only apps with sent traffic, and the bind methods
 * read the aliased columns from that query's cursor by name. getInstance returns one object,
 * created on first use. The Parcelable methods carry no data, so UploadedFilterCreator simply
 * builds a new object.
 */
package com.torviren.quavero.filters.datafilters;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

import com.torviren.quavero.DataRange;
import com.torviren.quavero.datausage.TopAppRow;
import com.torviren.quavero.datausage.TopAppViewHolder;
import com.torviren.quavero.database.InternetUsageTable;
import com.torviren.quavero.database.InternetUsageView;
import com.torviren.quavero.database.UsageDatabase;
import com.torviren.quavero.util.SqlSelectBuilder;
import com.torviren.quavero.util.FormatUtils;
import com.squareup.picasso.Picasso;

import java.util.Locale;

public class UploadedFilter extends Filter {

	private static UploadedFilter instance = null;

	/**
	 * Creates the object when first asked and then keeps returning that same object.
	 */
	public static UploadedFilter getInstance () {
		if (instance == null) {
			instance = new UploadedFilter();
		}
		return instance;
	}

	private UploadedFilter () {
	}

	/**
	 * Same grouped select over the window from start up to end as the other filters. HAVING
	 * bytes_txs > 0 removes apps with no sent bytes, including those whose sum is null. Ordering
	 * by bytes_txs descending puts the largest uploaders first, capped at resultLimit rows.
	 */
	@Override
	public SqlSelectBuilder buildQuery (Context context, DataRange dataRange, int resultLimit) {
		InternetUsageView usageView = ((InternetUsageTable) UsageDatabase.getInstance(context).internetUsageTable).usageView;
		String startTime = Long.toString(dataRange.getStartMillis(context));
		String endTime = Long.toString(dataRange.getEndMillis(context));
		return SqlSelectBuilder.create()
						.addColumn("_id")
						.addColumn("name")
						.addColumn("package_name")
						.addColumn(String.format(Locale.US, "SUM(%s) AS %s", "bytes_rx", "bytes_rxs"))
						.addColumn(String.format(Locale.US, "SUM(%s) AS %s", "bytes_tx", "bytes_txs"))
						.fromTable(usageView)
						.whereGreaterOrEqual("date", startTime)
						.and()
						.whereLessThan("date", endTime)
						.groupBy("app_id")
						.havingGreaterThan("bytes_txs", 0)
						.orderByDesc("bytes_txs").limit(resultLimit);
	}

	@Override
	public int getType () {
		// Tells this filter apart from DownloadedFilter, which returns 0, and CombinedFilter,
		// which returns 2.
		return 1;
	}

	@Override
	public void bindSummary (Context context, TopAppRow row, Cursor cursor) {
		int txIndex = cursor.getColumnIndexOrThrow("bytes_txs");
		int rxIndex = cursor.getColumnIndexOrThrow("bytes_rxs");

		long totalTx = cursor.getLong(txIndex);
		long totalRx = cursor.getLong(rxIndex);

		// Progress still shows the received share: 100 received and 900 sent give 100 / 1000 =
		// 0.1. Sent bytes are above zero after the HAVING clause, so the sum is positive as long
		// as received bytes are not negative.
		row.progressView.setProgress((float) ((double) totalRx / (totalTx + totalRx)));
		row.nameView.setText(cursor.getString(cursor.getColumnIndexOrThrow("name")));

		row.uploadView.setText(FormatUtils.formatBytes(totalTx, 0));

		// Download views are hidden and upload views shown, the reverse of DownloadedFilter.
		row.downloadedLabelView.setVisibility(View.GONE);
		row.downloadView.setVisibility(View.GONE);

		row.uploadedLabelView.setVisibility(View.VISIBLE);
		row.uploadView.setVisibility(View.VISIBLE);

		PackageManager manager = context.getPackageManager();
		String packageName = cursor.getString(cursor.getColumnIndexOrThrow("package_name"));
		Drawable icon;
		try {
			icon = manager.getApplicationIcon(packageName);
		} catch (PackageManager.NameNotFoundException e) {
			icon = manager.getDefaultActivityIcon();
		}

		// Icons that are not bitmaps are skipped
		try {
			// Only a BitmapDrawable icon reaches setBitmap. Any exception, such as a failed cast,
			// is caught and the progress view's bitmap stays unchanged.
			row.progressView.setBitmap(((BitmapDrawable) icon).getBitmap(), Picasso.LoadedFrom.DISK, false);
		} catch (Exception e) {
		}
	}

	@Override
	public void bindListItem (Context context, Cursor c, TopAppViewHolder holder) {

		holder.nameView.setText(c.getString(c.getColumnIndex("name")));

		holder.uploadView.setText(FormatUtils.formatBytes(c.getLong(c.getColumnIndex("bytes_txs"))) + " ");
		// The download text is set even though the following lines hide it.
		holder.downloadView.setText(FormatUtils.formatBytes(c.getLong(c.getColumnIndex("bytes_rxs"))));

		holder.downloadView.setVisibility(View.GONE);
		holder.downloadedLabelView.setVisibility(View.GONE);

		holder.uploadView.setVisibility(View.VISIBLE);
		holder.uploadedLabelView.setVisibility(View.VISIBLE);

		PackageManager manager = context.getPackageManager();
		String packageName = c.getString(c.getColumnIndex("package_name"));
		Drawable icon;
		try {
			icon = manager.getApplicationIcon(packageName);
		} catch (PackageManager.NameNotFoundException e) {
			// Prints the lookup failure, then falls back to the default activity icon.
			e.printStackTrace();
			icon = manager.getDefaultActivityIcon();
		}
		holder.photo.setImageDrawable(icon);

        }

	// Parcelable boilerplate

	public static final Parcelable.Creator<Filter> CREATOR = new UploadedFilterCreator();

	@Override
	public int describeContents () {
		return 0;
	}

	@Override
	public void writeToParcel (Parcel dest, int flags) {
	}

	/**
	 * Invoked by UploadedFilterCreator; nothing is read, and the result is a fresh object, not the
	 * one from getInstance.
	 */
	UploadedFilter (Parcel in) {
	}
}
