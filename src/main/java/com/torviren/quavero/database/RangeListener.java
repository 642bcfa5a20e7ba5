package com.torviren.quavero.database;

/**
 * Hears how a carrier lookup of total numbers goes: index of them have been answered.
 */
public interface RangeListener {

    public void onProgress(int index, int total);
    public void onItemProcessed(int index, int total);
    public void onFailure(int index, int total);

}
