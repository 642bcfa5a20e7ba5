package com.torviren.quavero.database;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

/**
 * Refreshes the table behind a content URI on request and can temporarily
 * register an observer on that URI.
 * <p/>
 * The observer is unregistered and the service stopped 15 seconds after the
 * last request that registered it.
 */
class ObserverHandler extends Handler
{
	final ObservingPopulationService service;
	private UriContentObserver observer;
	final DbTable table;
	final Uri uri;
	/**
	 * -1 means no observer is registered. Otherwise this holds the newest start id, which is
	 * stopped when the observer expires.
	 */
	private int startId = -1;
	private static final int MSG_SCHEDULE_UPDATE = 0;
	private static final int MSG_SCHEDULE_UPDATE_AND_REGISTER = 1;
	private static final int MSG_UNREGISTER = 2;
	private static final int MSG_SCHEDULE_STOP = 3;

	@SuppressLint("HandlerLeak")
	public ObserverHandler(ObservingPopulationService service, Uri uri)
	{
		super(service.looper);
		this.service = service;
		this.uri = uri;
		table = UsageDatabase.getInstance(service).getTable(uri);
	}

	public void scheduleUpdate(int startId, boolean registerObserver)
	{
		if (!registerObserver)
			sendMessage(obtainMessage(MSG_SCHEDULE_UPDATE, startId, 0));
		else
		{
			// Cancelling the pending unregister pushes the expiry back. Requests at 0 s and 10 s
			// unregister at 25 s.
			removeMessages(MSG_UNREGISTER); //extend the expire
			sendMessage(obtainMessage(MSG_SCHEDULE_UPDATE_AND_REGISTER, startId, 0));
			sendEmptyMessageDelayed(MSG_UNREGISTER, 15000); //expire in 15 seconds
		}
	}

	public void scheduleStop(int startId)
	{
		sendMessage(obtainMessage(MSG_SCHEDULE_STOP, startId, 0));
	}

	@Override
	public void handleMessage(Message msg)
	{
		switch (msg.what)
		{
		case MSG_SCHEDULE_STOP:
			try
			{
				table.updateLocations();

				// While an observer is active the service must keep running, so only the newest
				// start id is recorded.
				if (startId < 0)
					service.stopSelf(msg.arg1);
				else
					startId = msg.arg1;
			} finally
			{
				ObservingPopulationService.releaseWakeLock();
			}
			break;
		case MSG_SCHEDULE_UPDATE:
			try
			{
				table.refresh();

				if (startId < 0)
					service.stopSelf(msg.arg1);
				else
					startId = msg.arg1;
			} finally
			{
				ObservingPopulationService.releaseWakeLock();
			}
			break;
		case MSG_SCHEDULE_UPDATE_AND_REGISTER:
			// Only the first registering request creates an observer. Later ones stop the previous
			// start id, which has no effect on the service once a newer start exists, and keep the
			// new id.
			if (startId < 0)
			{
				registerObserver(); //wakelock will be kept until it expires.
				table.refresh();

				startId = msg.arg1;
			} else
			{
				try
				{
					service.stopSelf(startId);
					startId = msg.arg1;
				} finally
				{
					ObservingPopulationService.releaseWakeLock();
				}
			}
			break;
		case MSG_UNREGISTER:
			try
			{
				// Unregistering happens before stopSelf so no observer outlives the service.
				unregisterObserver();

				//Unregister before we finish.
				service.stopSelf(startId);
				startId = -1;
			} finally
			{
				ObservingPopulationService.releaseWakeLock();
			}
			break;
		}
	}

	private void registerObserver()
	{
		observer = new UriContentObserver(this);
	}

	private void unregisterObserver()
	{
		observer.unregister();
		observer = null;
	}
}
