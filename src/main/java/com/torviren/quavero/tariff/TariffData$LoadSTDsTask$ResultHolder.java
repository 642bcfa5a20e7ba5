package com.torviren.quavero.tariff;

/**
 * Outcome of the STD load: either a loaded flag, or an exception that isLoaded rethrows.
 */
public interface TariffData$LoadSTDsTask$ResultHolder {
    boolean isLoaded() throws Exception;
}
