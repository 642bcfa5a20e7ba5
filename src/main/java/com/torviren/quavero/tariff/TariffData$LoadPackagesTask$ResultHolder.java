package com.torviren.quavero.tariff;

/**
 * Outcome of a packages load: either the data, or an exception that get rethrows.
 */
public interface TariffData$LoadPackagesTask$ResultHolder {
    TariffData get() throws Exception;
}
