package com.torviren.quavero.tariff;

/**
 * Successful load. get returns the stored data as given, null included.
 */
public class TariffData$LoadPackagesTask$ResultHolder$PackagesHolder implements TariffData$LoadPackagesTask$ResultHolder {

    private final TariffData result;

    public TariffData$LoadPackagesTask$ResultHolder$PackagesHolder(TariffData data) {
        result = data;
    }

    @Override
    public TariffData get() {
        return result;
    }
}
