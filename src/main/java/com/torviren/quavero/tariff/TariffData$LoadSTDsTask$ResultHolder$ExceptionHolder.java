package com.torviren.quavero.tariff;

/**
 * Failed STD load. isLoaded always rethrows the stored exception.
 */
public class TariffData$LoadSTDsTask$ResultHolder$ExceptionHolder implements TariffData$LoadSTDsTask$ResultHolder {

    private final Exception exception;

    public TariffData$LoadSTDsTask$ResultHolder$ExceptionHolder(Exception e) {
        exception = e;
    }

    @Override
    public boolean isLoaded() throws Exception {
        throw exception;
    }
}
