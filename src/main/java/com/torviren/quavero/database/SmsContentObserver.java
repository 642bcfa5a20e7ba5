/*
 * On any change, whatever selfChange says, asks ObservingPopulationService to observe the SMS
 * content URI through the stored context; the stored table is kept but not read here.
 */
package com.torviren.quavero.database;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;

class SmsContentObserver extends ContentObserver
{
    final SmsTable table;
    final Context context;

    SmsContentObserver(SmsTable table, Handler handler, Context context)
    {
        super(handler);
        this.table = table;
        this.context = context;
    }

	@Override
	public void onChange(boolean selfChange)
	{
        ObservingPopulationService.startObserving(context, SmsTable.CONTENT_URI);
    }
}
