package com.torviren.quavero.share;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.io.IOException;

/**
 * Text, title and image to share. uri stays null until prepareUri saves the bitmap.
 */
public class SharingUtils$Shareable implements Parcelable {
	public SharingUtils$Shareable(Bitmap bitmap, String title, final String formattedText) {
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
		// constructor.
		dest.writeString(title);
		dest.writeString(text);
		dest.writeValue(uri);
		dest.writeValue(bitmap);
	}

	protected SharingUtils$Shareable(Parcel in) {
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
	 * Writes a file to the cache directory. A null bitmap sets uri to null.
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
		Intent share = new Intent();
		share.setAction(Intent.ACTION_SEND);

		if (!TextUtils.isEmpty(text)) {
			share.putExtra(Intent.EXTRA_TEXT, text);
			share.setType("text/plain");
		}

		// image/png replaces text/plain when both are present. The text still travels as
		// EXTRA_TEXT.
		if (uri != null) {
			share.putExtra(Intent.EXTRA_STREAM, uri);
			// The image type replaces the text type when both are present
			share.setType("image/png");
		}

		return share;
	}

	public static final Parcelable.Creator<SharingUtils$Shareable> CREATOR = new ShareableCreator();
}
