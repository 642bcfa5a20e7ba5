package com.torviren.quavero.tariff;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Maps a network type to its array of type names. The concurrent map lets readers and writers skip
 * locking. A later save replaces the earlier array, an unknown type returns null, and a null array
 * cannot be stored.
 */
class TariffData$MobileDataTypeHolder {

    private Map<Integer, String[]> mDataTypeMap = new ConcurrentHashMap<>();

    public String[] getNetworkTypeArray(int networkType) {
        return mDataTypeMap.get(networkType);
    }

    public void saveNetworkTypeArray(int networkType, String[] types) {
        mDataTypeMap.put(networkType, types);
    }
}
