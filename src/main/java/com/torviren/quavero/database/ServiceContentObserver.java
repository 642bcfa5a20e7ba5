/*
 * Reacts to any change, whatever selfChange says, by asking ObservingPopulationService to start
 * observing the SMS content URI, with the service as context.
 */
package com.torviren.quavero.database;

import android.database.ContentObserver;
import android.os.Handler;

class ServiceContentObserver extends ContentObserver
{
    final ObservingService service;

    ServiceContentObserver(ObservingService service, Handler handler)
    {
        super(handler);
        this.service = service;
    }

    @Override
    public void onChange(boolean selfChange)
    {
        ObservingPopulationService.startObserving(service, SmsTable.CONTENT_URI);
    }
}
