/*
 * Rebuilds FeatureInfo objects from a Parcel through the package-level constructor and sizes
 * arrays of them, serving as FeatureInfo.CREATOR.
 */
package com.torviren.quavero.intro;

import android.os.Parcel;
import android.os.Parcelable;

final class FeatureInfoCreator implements Parcelable.Creator<FeatureInfo> {
  @Override
  public FeatureInfo createFromParcel(Parcel source) {
    return new FeatureInfo(source);
  }

  @Override
  public FeatureInfo[] newArray(int size) {
    return new FeatureInfo[size];
  }
}
