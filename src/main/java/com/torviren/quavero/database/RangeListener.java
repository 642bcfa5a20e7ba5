package com.torviren.quavero.database;

/**
 * Reports changes to a contiguous run of count items starting at start.
 */
public interface RangeListener {

    public void onRangeInserted(int start, int count);
    public void onRangeRemoved(int start, int count);
    public void onRangeMoved(int from, int to);

}
