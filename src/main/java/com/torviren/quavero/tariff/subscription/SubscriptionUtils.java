/*
 * Keeps the user's subscribed offers in a static in-memory set, mirrored as JSON in the default
 * shared preferences, and sends subscribe and unsubscribe requests either by SMS or by opening the
 * dialer with a USSD code. Most methods load the set from preferences when it is still null,
 * change it, then write the whole set back. A request first records the offer in a waiting state
 * ("waitingforactivation" or "waitingfordeactivation"), and operationSuccessful or operationFailed
 * later turn that state into "active" or remove the offer. Each SMS send registers one-shot
 * receivers for the sent and delivered broadcasts, and a send failure opens a resend dialog.
 */
package com.torviren.quavero.tariff.subscription;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.torviren.quavero.BaseActivity;
import com.torviren.quavero.R;
import com.torviren.quavero.tariff.SubscriptionCode;
import com.torviren.quavero.tariff.TariffData;
import com.torviren.quavero.tariff.plans.SubscriptionFacet;
import com.torviren.quavero.util.SubscribePrompt;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SubscriptionUtils {

	/**
	 * Shared cache of offers; null means it has not been loaded from preferences yet, which is
	 * what isNull tests.
	 */
	public static CustomizedTreeSet<SubscribedOfferDetail> subscribedOfferSet;
		/**
		 * Preference key under which saveSubscribedOfferList stores the JSON array and
		 * loadSubscribedOfferDetails reads it back.
		 */
		public static final String KEY_SUBSCRIBED_OFFERS = "my_offers";
	/**
	 * Set when the send-failure dialog is shown and cleared when any of its buttons or a cancel
	 * fires; while it is true, further failure broadcasts do not open another dialog.
	 */
	public static boolean isErrorDialogVisible = false;

	/**
	 * Request code passed to startActivityForResult when the dialer is opened with a USSD code.
	 */
	public static final int REQUEST_CODE_DIAL = 3;

	public static final int REQUEST_CODE_RELOAD = 5;

	/**
	 * The comparison ignores case, so "sms" or "Sms" also choose SMS; a null or empty type gives
	 * false and the callers fall back to dialing.
	 */
	private static boolean shouldSendSMS(String type) {
		return !TextUtils.isEmpty(type) && type.equalsIgnoreCase("SMS");
	}

	/**
	 * Loads first if needed so the new offer joins the persisted offers rather than an empty set,
	 * then saves at once.
	 */
	public static void addOffer(SubscribedOfferDetail offer, Context context) {
		if (isNull()) {
			loadSubscribedOfferDetails(context);
		}
		subscribedOfferSet.add(offer);
		saveSubscribedOfferList(context);
	}

	/**
	 * Removes every offer whose name equals offerName, not just the first, through the iterator so
	 * that removing during the loop is allowed; with no match, the unchanged set is still saved.
	 */
	public static void deleteOffer(String offerName, Context context) {
		if (isNull()) {
			loadSubscribedOfferDetails(context);
		}
		Iterator<SubscribedOfferDetail> iterator = subscribedOfferSet.iterator();
		while (iterator.hasNext()) {
			SubscribedOfferDetail offer = iterator.next();
			if (offer.getName().equals(offerName)) {
				iterator.remove();
			}
		}
		saveSubscribedOfferList(context);
	}

	/**
	 * Replaces the cache with what is stored; an empty value or the literal "null", which Gson
	 * writes for a null set, gives an empty set.
	 */
	public static void loadSubscribedOfferDetails(Context context) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		String offers = pref.getString(KEY_SUBSCRIBED_OFFERS, "");
		if (offers.equals("") || offers.equals("null") || offers == null) {
			subscribedOfferSet = new CustomizedTreeSet<>();
			return;
		}
		Gson gson = new GsonBuilder().create();
		// The anonymous TypeToken subclass captures the generic List type so Gson builds
		// SubscribedOfferDetail elements.
		Type typeObject = new TypeToken<List<SubscribedOfferDetail>>() {
		}.getType();
		List<SubscribedOfferDetail> offerList = gson.fromJson(offers, typeObject);
		if (offerList != null) {
			subscribedOfferSet = new CustomizedTreeSet<>(offerList);
		} else {
			subscribedOfferSet = new CustomizedTreeSet<>();
		}

	}

	/**
	 * Returns the names of offers that are not waiting for activation; it reads the cache directly
	 * without loading, so the cache must already be loaded.
	 */
	public static List<String> getSubscribedOffers() {
		List<String> subscribedOfferList = new ArrayList<>();
		for (SubscribedOfferDetail offer : subscribedOfferSet) {
			if (offer.isWaitingForActivation() == false) {
				subscribedOfferList.add(offer.getName());
			}
		}
		return subscribedOfferList;
	}

	/**
	 * Collects the offers whose isActive is false, which are the ones still awaiting the user's
	 * confirmation.
	 */
	public static List<SubscribedOfferDetail> getOffersToBeConfirmed(Context context) {
		if (isNull()) {
			loadSubscribedOfferDetails(context);
		}
		List<SubscribedOfferDetail> offerList = new ArrayList<>();
		if (subscribedOfferSet == null) {
			return offerList;
		}
		for (SubscribedOfferDetail offer : subscribedOfferSet) {
			if (offer.isActive() == false) {
				offerList.add(offer);
			}
		}
		return offerList;
	}

	/**
	 * True only when an offer with exactly this name exists and is not waiting for activation, so
	 * an offer that was just requested does not count yet.
	 */
	public static boolean isAlreadySubscribe(String offerName, Context context) {
		if (isNull()) {
			loadSubscribedOfferDetails(context);
		}
		boolean isSubscribed = false;
		for (SubscribedOfferDetail offer : subscribedOfferSet) {
			if (offerName.equals(offer.getName()) && offer.isWaitingForActivation() == false) {
				isSubscribed = true;
			}
		}
		return isSubscribed;
	}

	/**
	 * The branch is chosen by the state of the passed offer, not the stored copy: waiting for
	 * activation sets the stored match to "active", and waiting for deactivation removes it. Only
	 * the first match by name is handled, because of the break.
	 */
	public static void operationSuccessful(SubscribedOfferDetail offer, Context context) {

		if (isNull()) {
			loadSubscribedOfferDetails(context);
		}
		for (int i = 0; i < subscribedOfferSet.size(); i++) {
			SubscribedOfferDetail temp = subscribedOfferSet.get(i);
			if (temp.getName().equals(offer.getName())) {
				if (offer.isWaitingForActivation()) {
					subscribedOfferSet.get(i).setState("active");
				} else if (offer.isWaitingForDeactivation()) {
					SubscriptionUtils.deleteOffer(offer.getName(), context);
				}
				break;
			}
		}
		saveSubscribedOfferList(context);
	}

	/**
	 * Mirrors operationSuccessful: a failed activation removes the offer, and a failed
	 * deactivation restores the stored match to "active".
	 */
	public static void operationFailed(SubscribedOfferDetail offer, Context context) {
		if (isNull()) {
			loadSubscribedOfferDetails(context);
		}
		int i = 0;
		while (i < subscribedOfferSet.size()) {
			SubscribedOfferDetail temp = subscribedOfferSet.get(i);
			if (temp.getName().equals(offer.getName())) {
				if (offer.isWaitingForActivation()) {
					SubscriptionUtils.deleteOffer(offer.getName(), context);
				} else if (offer.isWaitingForDeactivation()) {
					subscribedOfferSet.get(i).setState("active");
				}
				break;
			}
			i++;
		}
		saveSubscribedOfferList(context);
	}

	/**
	 * Serializes the whole cache; apply() writes asynchronously, and a null cache is written as
	 * "null", which loading then treats as an empty set.
	 */
	public static void saveSubscribedOfferList(Context context) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		Gson gson = new GsonBuilder().create();
		String subscribedOfferJson = gson.toJson(subscribedOfferSet);
		pref.edit().putString(KEY_SUBSCRIBED_OFFERS, subscribedOfferJson).apply();
	}

	/**
	 * The offer is recorded as pending before the message goes out, so it is listed even if the
	 * sent broadcast never arrives.
	 */
	public static void sendSMS(final Activity activity, final String phoneNumber, final String message, final SubscribedOfferDetail offer) {
		// The dialog is created in advance so the sent receiver only has to fill it in when a
		// failure is reported.
		final AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
		SubscriptionUtils.addOffer(offer,activity);
		// Resend, No and cancel all come here: the pending operation is first marked failed, then
		// Resend calls sendSMS again, which adds the offer again and registers new receivers.
		final DialogInterface.OnClickListener listner= new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				SubscriptionUtils.operationFailed(offer, activity);
				isErrorDialogVisible = false;
				if (which == DialogInterface.BUTTON_POSITIVE) {
					SubscriptionUtils.sendSMS(activity, phoneNumber, message,offer);
				}
			}
		};

		String SENT = "SMS_SENT";
		String DELIVERED = "SMS_DELIVERED";
		// Both pending intents use request code 0 and fixed action names; the receivers below
		// filter on those same actions.
		PendingIntent sentPI = PendingIntent.getBroadcast(activity, 0, new Intent(SENT), 0);
		PendingIntent deliveredPI = PendingIntent.getBroadcast(activity, 0, new Intent(DELIVERED), 0);


		// A one-element array lets the sent receiver's anonymous class reach the delivered
		// receiver, which is assigned only after it.
		final BroadcastReceiver[] deliveredReceiver = new BroadcastReceiver[1];

		//---when the SMS has been sent---
		activity.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				try {
					switch (getResultCode()) {
						case Activity.RESULT_OK:
							Toast.makeText(context, "SMS Sent", Toast.LENGTH_SHORT).show();
							BaseActivity.COUNT = 0;
							break;
						case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
						case SmsManager.RESULT_ERROR_RADIO_OFF:
						case SmsManager.RESULT_ERROR_NO_SERVICE:
						case SmsManager.RESULT_ERROR_NULL_PDU:
							// Only one failure dialog at a time; a failure broadcast that arrives
							// while one is showing is ignored.
							if(isErrorDialogVisible) break;
							alertDialog.setTitle("Sending Failed");
							alertDialog.setCancelable(true);
							// Cancelling the dialog behaves the same as pressing No.
							alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(DialogInterface dialog) {
									listner.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
								}
							});
							alertDialog.setMessage(context.getResources().getString(R.string.msg_sending_failed));
							alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Resend", listner);
							alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "No",listner);
							alertDialog.show();
							isErrorDialogVisible = true;
							break;
					}
				} finally {
					// Each receiver unregisters itself after its first broadcast, so it fires only
					// once per sendSMS call; when the send did not succeed, the delivered receiver
					// is unregistered here too so it does not stay registered.
					activity.unregisterReceiver(this);
					if (getResultCode() != Activity.RESULT_OK && deliveredReceiver[0] != null) {
						activity.unregisterReceiver(deliveredReceiver[0]);
					}
				}
			}
		}, new IntentFilter(SENT));

		//---when the SMS has been delivered---
		activity.registerReceiver(deliveredReceiver[0] = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				try {
					// The delivery result is not acted on; this receiver only unregisters itself.
					switch (getResultCode()) {
						case Activity.RESULT_OK:
							break;
						case Activity.RESULT_CANCELED:
							break;
					}
				} finally {
					activity.unregisterReceiver(this);
				}
			}
		}, new IntentFilter(DELIVERED));

		SmsManager smsManager = SmsManager.getDefault();
		// A null service-center address makes SmsManager use the default service center.
		smsManager.sendTextMessage(phoneNumber, null, message, sentPI, deliveredPI);

	}

	/**
	 * True when at least one stored offer reports that it is not active.
	 */
	public static boolean isApprovalPending(Context context){
		if (isNull()) {
			loadSubscribedOfferDetails(context);
		}
		List<SubscribedOfferDetail>  detailList = SubscriptionUtils.getOffersToBeConfirmed(context);
		if (detailList.size() > 0) {
			return true;
		}
		return false;
	}

	/**
	 * Empties the cache but leaves it non-null, so later calls will not reload from preferences;
	 * the stored JSON stays as it is until the next save.
	 */
	public static void clearList(){
        if(!isNull())
            subscribedOfferSet.clear();
    }

	public static boolean isNull(){
		return subscribedOfferSet == null;
	}

	/**
	 * With no selected plan name in the tariff preferences, the subscribe prompt is shown and
	 * nothing is recorded; a facet without a subscription code is silently skipped.
	 */
	public static void subscribeOffer(SubscriptionFacet facet, final Activity activity) {
		SharedPreferences preferences = TariffData.getPreferences(activity);

		String planName = preferences.getString("selectedPlanName", null);
		if (TextUtils.isEmpty(planName)) {
			SubscribePrompt.show(activity);
			return;
		}

		SubscriptionCode  code = facet.subscriptionCode;
		if (code != null) {
			SubscribedOfferDetail offer = new SubscribedOfferDetail(facet.offerName, "waitingforactivation");
			if (shouldSendSMS(code.getSubType())) {
				sendSMS(activity, code.getSubCode(), code.getSubText(),offer);
			} else {
				SubscriptionUtils.addOffer(offer, activity);
				// For subCode "123" this builds "*123%23"; the # has to be encoded because a bare
				// # in a tel URI starts the fragment and would be dropped from the dialed number.
				String subscribeUssd = "*" + code.getSubCode() + Uri.encode("#");
				Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + subscribeUssd));
				activity.startActivityForResult(intent, REQUEST_CODE_DIAL);
			}
		}
	}

	public static void unSubscribeOffer(SubscriptionFacet facet, final Activity activity) {
			unSubscribeOffer(facet, activity, null);
	}

	/**
	 * The stored record is deleted first; the SMS path adds the offer back as waiting for
	 * deactivation inside sendSMS, and the USSD path adds it before dialing. When the code is
	 * missing or cannot unsubscribe, the offer is only removed locally, the listener reloads its
	 * list and the activity result is set to RESULT_OK.
	 */
	public static void unSubscribeOffer(SubscriptionFacet facet, final Activity activity, final SubscribedOffersActivity.ReloadListener listener){
		SubscriptionCode code = facet.subscriptionCode;
		if (code != null && code.canUnSubscribe()) {
			SubscribedOfferDetail offer = new SubscribedOfferDetail(facet.offerName, "waitingfordeactivation");
			SubscriptionUtils.deleteOffer(facet.offerName, activity);
			if (shouldSendSMS(code.getUnSubType())) {
				sendSMS(activity, code.getUnSubCode(), code.getUnSubText(), offer);
			} else if (code.isValidUnSubCode()) {
				SubscriptionUtils.addOffer(offer,activity);
				String subscribeUssd = "*" + code.getUnSubCode() + Uri.encode("#");
				Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + subscribeUssd));
				activity.startActivityForResult(intent, REQUEST_CODE_DIAL);
			}
		} else {
			SubscriptionUtils.deleteOffer(facet.offerName, activity);
			if(listener != null)
			listener.reload();
			activity.setResult(Activity.RESULT_OK);
		}
	}
}
