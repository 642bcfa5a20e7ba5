package com.torviren.quavero.tariff;

/**
 * Holds the loaded flag exactly as given.
 */
public class TariffData$LoadSTDsTask$ResultHolder$STDsResultHolder implements TariffData$LoadSTDsTask$ResultHolder {

    private final boolean loaded;

    public TariffData$LoadSTDsTask$ResultHolder$STDsResultHolder(boolean data) {
        loaded = data;
    }

    @Override
    public boolean isLoaded() {
        return loaded;
    }
}
