package com.torviren.quavero.tariff;

/**
 * Failed load. get always rethrows the stored exception.
 */
public class TariffData$LoadPackagesTask$ResultHolder$ExceptionHolder implements TariffData$LoadPackagesTask$ResultHolder {

    private final Exception exception;

    public TariffData$LoadPackagesTask$ResultHolder$ExceptionHolder(Exception e) {
        exception = e;
    }

    @Override
    public TariffData get() throws Exception {
        throw exception;
    }
}
