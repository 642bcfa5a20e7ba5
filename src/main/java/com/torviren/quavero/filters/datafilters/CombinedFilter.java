/*
 * Ranks apps by their combined sent and received traffic over a time range, and puts both totals
 * and the app icon into summary rows and list items. buildQuery returns a grouped select whose
 * aliases name, package_name, bytes_rxs and bytes_txs are the exact column names that bindSummary
 * and bindListItem later read from the cursor, so these strings must change together. getInstance
 * hands out one object, created on first use. Parceling stores no state, and CombinedFilterCreator
 * rebuilds an object through the Parcel constructor.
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

public class CombinedFilter extends Filter {

    private static CombinedFilter instance = null;

    /**
     * Creates the object on the first call and returns that same object on every later call.
     */
    public static CombinedFilter getInstance() {
        if (instance == null) {
            instance = new CombinedFilter();
        }
        return instance;
    }

    private CombinedFilter() {
    }

    /**
     * Sums received and sent bytes per app_id over rows whose date lies in the half-open window
     * from start up to end. It then orders by the combined total, heaviest first, and keeps at
     * most resultLimit rows. In the ordering, IFNULL turns a null sum into 0, so an app with 2 MB
     * sent and only null received values still ranks at 2 MB.
     */
    @Override
    public SqlSelectBuilder buildQuery(Context context, DataRange dataRange, int resultLimit) {
        InternetUsageView usageView = ((InternetUsageTable) UsageDatabase.getInstance(context).internetUsageTable).usageView;
        // Both bounds go in as decimal strings of the millisecond values; a row dated exactly at
        // the end value is excluded.
        String whereTime = Long.toString(dataRange.getStartMillis(context));
        String endWhereTime = Long.toString(dataRange.getEndMillis(context));
        return SqlSelectBuilder.create()
                .addColumn("_id")
                .addColumn("name")
                .addColumn("package_name")
                .addColumn(String.format(Locale.US, "SUM(%s) AS %s", "bytes_rx", "bytes_rxs"))
                .addColumn(String.format(Locale.US, "SUM(%s) AS %s", "bytes_tx", "bytes_txs"))
                .fromTable(usageView)
                .whereGreaterOrEqual("date", whereTime)
                .and()
                .whereLessThan("date", endWhereTime)
                .groupBy("app_id")
                .orderByDesc(String.format(Locale.US, "IFNULL(%s, 0) + IFNULL(%s, 0)", "bytes_txs", "bytes_rxs")).limit(resultLimit);
    }

    @Override
    public int getType() {
        // Tells this filter apart from DownloadedFilter, which returns 0, and UploadedFilter,
        // which returns 1.
        return 2;
    }

    @Override
    public void bindSummary(Context context, TopAppRow row, Cursor cursor) {
        // getColumnIndexOrThrow throws IllegalArgumentException if the query lacks an alias, so
        // this method depends on the column names from buildQuery.
        int txIndex = cursor.getColumnIndexOrThrow("bytes_txs");
        int rxIndex = cursor.getColumnIndexOrThrow("bytes_rxs");

        long totalTx = cursor.getLong(txIndex);
        long totalRx = cursor.getLong(rxIndex);


        // Progress is the received share of all traffic: 300 sent and 700 received give 700 / 1000
        // = 0.7. When both totals are 0 the check returns 0f, instead of the double division 0 /
        // 0, which would give NaN.
        row.progressView.setProgress(totalTx + totalRx == 0 ? 0f : (float) ((double) totalRx / (totalTx + totalRx)));
        row.nameView.setText(cursor.getString(cursor.getColumnIndexOrThrow("name")));

        row.uploadView.setText(FormatUtils.formatBytes(totalTx, 0));
        row.downloadView.setText(FormatUtils.formatBytes(totalRx, 0));

        row.downloadedLabelView.setVisibility(View.VISIBLE);
        row.uploadedLabelView.setVisibility(View.VISIBLE);

        row.downloadView.setVisibility(View.VISIBLE);
        row.uploadView.setVisibility(View.VISIBLE);

        // When the package name is not found, the platform default activity icon is used instead,
        // so the code below always has a drawable to work with.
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
            // getBitmap is reached only if the icon casts to BitmapDrawable; a failed cast, or any
            // other exception, ends in the empty catch and leaves the progress view's bitmap as it
            // was.
            row.progressView.setBitmap(((BitmapDrawable) icon).getBitmap(), Picasso.LoadedFrom.DISK, false);
        } catch (Exception e) {
        }
    }

    /**
     * Unlike bindSummary, this looks columns up with getColumnIndex, which gives -1 for a missing
     * name instead of throwing. The icon goes to the holder's photo view.
     */
    @Override
    public void bindListItem(Context context, Cursor c, TopAppViewHolder holder) {

        holder.nameView.setText(c.getString(c.getColumnIndex("name")));

        holder.uploadView.setText(FormatUtils.formatBytes(c.getLong(c.getColumnIndex("bytes_txs"))) + " ");
        holder.downloadView.setText(FormatUtils.formatBytes(c.getLong(c.getColumnIndex("bytes_rxs"))));

        holder.downloadView.setVisibility(View.VISIBLE);
        holder.downloadedLabelView.setVisibility(View.VISIBLE);

        holder.uploadView.setVisibility(View.VISIBLE);
        holder.uploadedLabelView.setVisibility(View.VISIBLE);

        PackageManager manager = context.getPackageManager();
        String packageName = c.getString(c.getColumnIndex("package_name"));
        Drawable icon;
        try {
            icon = manager.getApplicationIcon(packageName);
        } catch (PackageManager.NameNotFoundException e) {
            icon = manager.getDefaultActivityIcon();
        }
        // If no drawable was obtained, the photo view keeps whatever image it already showed.
        if (icon != null) {
            holder.photo.setImageDrawable(icon);
        }
    }

    // Parcelable boilerplate

    public static final Parcelable.Creator<Filter> CREATOR = new CombinedFilterCreator();

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The filter has no fields, so nothing is written and the parcel carries only what Android
     * adds around it.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    /**
     * Called by CombinedFilterCreator; it reads nothing and bypasses getInstance, so each unparcel
     * gives a new object separate from the shared one.
     */
    CombinedFilter(Parcel in) {
    }
}
