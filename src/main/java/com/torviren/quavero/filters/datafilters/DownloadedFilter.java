/*
 * Ranks apps by received bytes in a time range and shows only the download figures and the app
 * icon in summary rows and list items. buildQuery drops apps with no received traffic, and
 * bindSummary and bindListItem read back the aliased sums by name from the cursor. Like the other
 * filters, getInstance returns one object, created on first use. Parceling stores nothing, and
 * DownloadedFilterCreator rebuilds the filter through the Parcel constructor.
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

public class DownloadedFilter extends Filter {

	private static DownloadedFilter instance = null;

	/**
	 * Builds the object on the first call and returns that same object after that.
	 */
	public static DownloadedFilter getInstance () {
		if (instance == null) {
			instance = new DownloadedFilter();
		}
		return instance;
	}

	private DownloadedFilter () {
	}

	/**
	 * Groups rows dated in the window from start up to, but not including, end by app_id. HAVING
	 * bytes_rxs > 0 drops apps whose received sum is zero, and also those where it is null, since
	 * a comparison with null is not true. The remaining apps are sorted by received bytes, largest
	 * first, and cut to resultLimit rows.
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
						.havingGreaterThan("bytes_rxs", 0)
						.orderByDesc("bytes_rxs").limit(resultLimit);
	}

	@Override
	public int getType () {
		// Distinguishes this filter from UploadedFilter, which returns 1, and CombinedFilter,
		// which returns 2.
		return 0;
	}

	@Override
	public void bindSummary (Context context, TopAppRow row, Cursor cursor) {
		int txIndex = cursor.getColumnIndexOrThrow("bytes_txs");
		int rxIndex = cursor.getColumnIndexOrThrow("bytes_rxs");

		long totalTx = cursor.getLong(txIndex);
		long totalRx = cursor.getLong(rxIndex);

		// Received share of all traffic: 500 received and 1500 sent give 500 / 2000 = 0.25. The
		// HAVING clause keeps bytes_rxs above zero, so the sum here is positive whenever sent
		// bytes are not negative.
		row.progressView.setProgress((float) ((double) totalRx / (totalTx + totalRx)));
		row.nameView.setText(cursor.getString(cursor.getColumnIndexOrThrow("name")));

		row.downloadView.setText(FormatUtils.formatBytes(totalRx, 0));

		row.downloadedLabelView.setVisibility(View.VISIBLE);

		row.downloadView.setVisibility(View.VISIBLE);
		// The upload figure and its label are hidden so that only download data shows in this
		// filter's summary.
		row.uploadedLabelView.setVisibility(View.GONE);

		row.uploadView.setVisibility(View.GONE);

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
			// A drawable that is not a BitmapDrawable makes the cast throw. The empty catch takes
			// that and any other exception, and the progress view keeps its previous bitmap.
			row.progressView.setBitmap(((BitmapDrawable) icon).getBitmap(), Picasso.LoadedFrom.DISK, false);
        }
		catch (Exception e) {
		}

	}

	@Override
	public void bindListItem (Context context, Cursor cursor, TopAppViewHolder holder) {

		holder.nameView.setText(cursor.getString(cursor.getColumnIndex("name")));

		// The upload text is still filled in even though the next lines hide the upload views.
		holder.uploadView.setText(FormatUtils.formatBytes(cursor.getLong(cursor.getColumnIndex("bytes_txs"))) + " ");
		holder.downloadView.setText(FormatUtils.formatBytes(cursor.getLong(cursor.getColumnIndex("bytes_rxs"))));

		holder.downloadView.setVisibility(View.VISIBLE);
		holder.downloadedLabelView.setVisibility(View.VISIBLE);

		holder.uploadView.setVisibility(View.GONE);
		holder.uploadedLabelView.setVisibility(View.GONE);

		PackageManager manager = context.getPackageManager();
		String packageName = cursor.getString(cursor.getColumnIndex("package_name"));
		Drawable icon;
		try {
			icon = manager.getApplicationIcon(packageName);
		} catch (PackageManager.NameNotFoundException e) {
			// A missing package is logged to standard error before the default activity icon is
			// used.
			e.printStackTrace();
			icon = manager.getDefaultActivityIcon();
		}

		// The icon is set without a null check, unlike in CombinedFilter.
		holder.photo.setImageDrawable(icon);
	}

	// Parcelable boilerplate

	public static final Parcelable.Creator<Filter> CREATOR = new DownloadedFilterCreator();

	@Override
	public int describeContents () {
		return 0;
	}

	@Override
	public void writeToParcel (Parcel dest, int flags) {
	}

	/**
	 * Used by DownloadedFilterCreator; reads nothing from the parcel and creates an object
	 * separate from the one getInstance returns.
	 */
	DownloadedFilter (Parcel in) {
	}
}
