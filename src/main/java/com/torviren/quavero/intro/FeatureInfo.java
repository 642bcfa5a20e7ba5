/*
 * Holds a feature's title and description and makes them Parcelable, so they can travel in a
 * Bundle; FeatureTourFragment reads one back from its arguments.
 */
package com.torviren.quavero.intro;

import android.os.Parcel;
import android.os.Parcelable;

public class FeatureInfo implements Parcelable {
  public static final Parcelable.Creator<FeatureInfo> CREATOR = new FeatureInfoCreator();
  public String title;
  public String description;

  public FeatureInfo(String title, String description) {
    this.title = title;
    this.description = description;
  }

  protected FeatureInfo(Parcel in) {
    title = in.readString();
    description = in.readString();
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // The write order must match the read order in the Parcel constructor: title first, then
    // description.
    dest.writeString(title);
    dest.writeString(description);
  }
}
