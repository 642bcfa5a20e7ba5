/*
 * Prepares content for sharing. renderBadge draws a badge layout into a bitmap of fixed size, and
 * saveBitmap stores bitmaps as PNG files in a directory under the external cache. Shareable
 * bundles a bitmap, a title and text; prepareUri must run before buildShareIntent for the saved
 * image to be attached to the ACTION_SEND intent. Every save first cuts the cache down to ten
 * files, deleting those whose names sort first. The class also formats "since ..." labels for time
 * ranges.
 */
package com.torviren.quavero.share;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.torviren.quavero.R;
import com.torviren.quavero.triggers.PeriodProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class SharingUtils {
	private static long maxCacheSize = 5 * 1024 * 1024; // 5Mb

	/**
	 * Save bitmap to the share cache dir as PNG and return its {@link Uri}.
	 *
	 * @return {@link Uri} of image or null if bitmap is null.
	 */
	public static Uri saveBitmap(final Context context, Bitmap bitmap)
			throws IOException {
		// A null bitmap returns null before the cache is touched, so Shareable.prepareUri then
		// leaves uri null.
		if (bitmap == null) {
			return null;
		}

		// The cache is trimmed before the new file exists, so this call never deletes the file it
		// is about to write.
		trimCache(context);

		// The timestamp prefix makes names sort by creation time; createTempFile adds a unique
		// part, so two saves in the same millisecond still get separate files.
		File outFile = File.createTempFile(System.currentTimeMillis() + "",
				".png", getCacheDir(context));

		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

		// The whole image is compressed into memory first; PNG is lossless and ignores the quality
		// argument.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
		FileOutputStream fileOutputStream = new FileOutputStream(outFile);

		// The stream is closed even when the write throws; the IOException still reaches the
		// caller.
		try {
			fileOutputStream.write(byteArrayOutputStream.toByteArray());
		} finally {
			if (fileOutputStream != null) {
				fileOutputStream.close();
			}
		}

		// Returns a file-scheme Uri for the new PNG.
		return Uri.fromFile(outFile);
	}

	/**
	 * Get the share cache dir inside the external cache dir, creating it if
	 * needed.
	 */
	private static File getCacheDir(final Context context) {
		// mkdirs runs on every call and does nothing when the directory already exists.
		File dir = new File(context.getExternalCacheDir(), "social shared");
		dir.mkdirs();
		return dir;
	}

	/**
	 * trimCache keeps this many files before a new image is added, so the directory can hold one
	 * more right after a save.
	 */
	private static final int MAX_CACHED_IMAGES = 10;

	public static void trimCache(final Context context) {
		File[] files = getCacheDir(context).listFiles();

		// listFiles returns null when the directory is missing or cannot be read; in that case
		// nothing is trimmed.
		if (files == null) {
			return;
		}

		// Example: with 13 files, toDelete is 3, so the three files whose names sort first are
		// deleted and 10 remain.
		int toDelete = files.length - MAX_CACHED_IMAGES;

		if (toDelete <= 0) {
			return;
		}

		// File names start with a timestamp, so the first ones are the oldest
		List<File> fileList = sortFilesByName(files);
		List<File> subList = fileList.subList(0, toDelete);

		for (File file : subList) {
			file.delete();
		}
	}

	private static List<File> sortFilesByName(final File[] files) {
		// Arrays.asList is backed by the array, so the sort also reorders files in place.
		List<File> fileList = Arrays.asList(files);
		Collections.sort(fileList, new FileNameComparator());
		return fileList;
	}

	public static int getShareWidth() {
		// Returns a packed MeasureSpec for View.measure, fixing the width at exactly 398 pixels,
		// not a plain width.
		return View.MeasureSpec.makeMeasureSpec(398, View.MeasureSpec.EXACTLY);
	}

	public static int getShareHeight() {
		return View.MeasureSpec.makeMeasureSpec(268, View.MeasureSpec.EXACTLY);
	}

	/**
	 * Render badge layout into a bitmap.
	 */
	public static Bitmap renderBadge(final Context context, String title,
			String quantity, String undefinedLabel, int iconResId) {
		View view = View.inflate(context, R.layout.badge, null);
		TextView titleView = (TextView) view.findViewById(R.id.title);
		titleView.setText(title);

		TextView valueView = (TextView) view.findViewById(R.id.subtitle);
		valueView.setText(quantity);

		TextView undefinedView = (TextView) view.findViewById(R.id.timeRange);
		undefinedView.setText(undefinedLabel);

		ImageView iconView = (ImageView) view.findViewById(R.id.icon);
		iconView.setImageResource(iconResId);

		final int shareWidth = getShareWidth();
		final int shareHeight = getShareHeight();

		// The exact specs make the measured size 398 by 268 pixels, and the bitmap is created at
		// that size.
		view.measure(shareWidth, shareHeight);
		Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(),
				view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);

		Canvas c = new Canvas(bitmap);

		// The inflated view is not attached to any window, so it must be measured and laid out by
		// hand before draw, or it would draw with empty bounds.
		view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		view.draw(c);

		return bitmap;
	}

	public static String formatTriggerRange(final Context context,
			PeriodProvider periodProvider, long periodStart, long periodEnd) {
		// When a provider is given, its first bound is the start and the periodStart argument is
		// ignored; the day resolution makes the label read like a relative day, not an hour.
		if (periodProvider != null) {
			long[] bounds = periodProvider.getPeriodBounds(context);
			return "since " + DateUtils
					.getRelativeDateTimeString(context, bounds[0],
							DateUtils.DAY_IN_MILLIS, DateUtils.WEEK_IN_MILLIS,
							0);
		} else {
			// -1 marks a range without a start
			if (periodStart == -1L) {
				return "since " + "big bang";
			}

			// Example: a known start shows as an abbreviated absolute date, e.g. "since Mar 5".
			return "since " + DateUtils.formatDateTime(context, periodStart,
					DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
		}
	}

	/**
	 * Works like formatTriggerRange, except that showPeriodName picks the relative form, which
	 * uses periodStart directly.
	 */
	public static String formatSince(final Context context, long periodStart,
			long periodEnd, boolean showPeriodName) {
		if (showPeriodName) {
			return "since " + DateUtils
					.getRelativeDateTimeString(context, periodStart,
							DateUtils.DAY_IN_MILLIS, DateUtils.WEEK_IN_MILLIS,
							0);
		} else {
			// -1 marks a range without a start
			if (periodStart == -1L) {
				return "since " + "big bang";
			}

			return "since " + DateUtils.formatDateTime(context, periodStart,
					DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
		}
	}

	public static class Shareable implements Parcelable {
		/**
		 * uri stays null until prepareUri saves the bitmap.
		 */
		public Shareable(Bitmap bitmap, String title, final String formattedText) {
			this.bitmap = bitmap;
			this.text = formattedText;
			this.title = title;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			// The write order title, text, uri, bitmap must match the read order in the Parcel
			// constructor below.
			dest.writeString(title);
			dest.writeString(text);
			dest.writeValue(uri);
			dest.writeValue(bitmap);
		}

		protected Shareable(Parcel in) {
			title = in.readString();
			text = in.readString();
			uri = (Uri) in.readValue(Uri.class.getClassLoader());
			bitmap = (Bitmap) in.readValue(Bitmap.class.getClassLoader());
		}

		public String text;
		public Uri uri;
		public Bitmap bitmap;
		public String title;

		/**
		 * Each call writes a new PNG file; with a null bitmap, uri becomes null and the share
		 * intent carries only text.
		 */
		public void prepareUri(final Context context) throws IOException {
			uri = SharingUtils.saveBitmap(context, bitmap);
		}

		public boolean hasImage() {
			return bitmap != null;
		}

		/**
		 * Build a send intent with the text and, if saved, the image.
		 */
		public Intent buildShareIntent(final Context context) {
			// When text is empty and uri is null, the intent has an action but no type and no
			// extras.
			Intent share = new Intent();
			share.setAction(Intent.ACTION_SEND);

			if (!TextUtils.isEmpty(text)) {
				share.putExtra(Intent.EXTRA_TEXT, text);
				share.setType("text/plain");
			}

			if (uri != null) {
				share.putExtra(Intent.EXTRA_STREAM, uri);
				// The image type replaces the text type when both are present
				share.setType("image/png");
			}

			return share;
		}

		/**
		 * Unparceling goes through ShareableCreator, which calls the Parcel constructor.
		 */
		public static final Parcelable.Creator<Shareable> CREATOR = new ShareableCreator();
	}
}
