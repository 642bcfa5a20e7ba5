/*
 * Handles the user's answer to the subscription confirmation notification: the "action" extra
 * chooses remind, yes or no, and for yes or no the serialized offer in the "offer" extra is
 * resolved through SubscriptionUtils. It loads the offer set from preferences before acting, saves
 * it afterwards, cancels the NotificationService notification, logs an analytics event for the
 * answer and stops itself.
 */
package com.torviren.quavero.tariff.subscription;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.torviren.quavero.R;
import com.torviren.quavero.analytics.AnalyticsTracker;
import com.torviren.quavero.analytics.StatsCategory;
import com.torviren.quavero.tariff.TariffData;

public class VerificationService extends Service{


	/**
	 * Returning null means the service does not support binding and is only started.
	 */
	@Override
	public IBinder onBind(Intent intent) {

		// TODO: Return the communication channel to the service.
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final String action = intent.getStringExtra("action");
		SubscriptionUtils.loadSubscribedOfferDetails(getApplicationContext());
		// stopSelf only requests a stop, so a "remind" run still logs its event, saves and cancels
		// the notification below.
		if(action.equals("remind")){
			stopSelf();
		}
		else {
			SubscribedOfferDetail offerName = (SubscribedOfferDetail) intent.getSerializableExtra("offer");
			if (action.equals("yes")) {
				SubscriptionUtils.operationSuccessful(offerName, getApplicationContext());
				// After a confirmed subscription the bill model is reloaded so that it reflects
				// the newly active offer.
				TariffData.loadSubscribedBillModelSafely(getApplicationContext(), null, true);
				AnalyticsTracker.logEventWithCategory(getApplicationContext(), getString(R.string.subscription_confirmation_notification), StatsCategory.Notifications.getLabel(), getString(R.string.action_offer_ok_notification));
			} else if (action.equals("no")) {
				SubscriptionUtils.operationFailed(offerName, getApplicationContext());
				AnalyticsTracker.logEventWithCategory(getApplicationContext(), getString(R.string.subscription_confirmation_notification), StatsCategory.Notifications.getLabel(), getString(R.string.action_offer_cancel_notification));
			}
		}

		if("remind".equals(action)){
			AnalyticsTracker.logEventWithCategory(getApplicationContext(), getString(R.string.subscription_confirmation_notification), StatsCategory.Notifications.getLabel(), getString(R.string.action_offer_remind_notification));
		}

		// For "remind" this writes the loaded set back unchanged; for yes or no it repeats the
		// save that the SubscriptionUtils call already made.
		SubscriptionUtils.saveSubscribedOfferList(getApplicationContext());
		cancelNotification(NotificationService.NOTIFICATION_ID);
		stopSelf();
		// START_NOT_STICKY: the service is not recreated after being killed, since each start
		// carries its own answer.
		return START_NOT_STICKY ;
	}

	private void cancelNotification(int id) {
		if (Context.NOTIFICATION_SERVICE != null) {
			String ns = Context.NOTIFICATION_SERVICE;
			NotificationManager nMgr = (NotificationManager) getApplicationContext().getSystemService(ns);
			nMgr.cancel(id);
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

}
