/*
 * Listens, while running, for the received-SMS broadcast and reacts by reloading the subscribed
 * offer details and checking which offers still await confirmation. If any do and SummaryActivity
 * is not active, one of them is chosen at random and shown as a notification whose three buttons
 * start VerificationService with yes, no or remind; otherwise the service stops itself. The
 * receiver is registered in onCreate and removed in onDestroy, so it lives exactly as long as the
 * service.
 */
package com.torviren.quavero.tariff.subscription;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.torviren.quavero.R;
import com.torviren.quavero.SummaryActivity;
import com.torviren.quavero.analytics.AnalyticsTracker;

import java.util.List;
import java.util.Random;

public class NotificationService extends Service {

    /**
     * Every notification is posted under this one id, so a new one replaces the one already on
     * screen instead of adding another.
     */
    public static int NOTIFICATION_ID = 0;
    public static final String KEY_OFFER = "offer";
    /**
     * Extra names and values put on the intents sent to VerificationService, telling it which
     * button was tapped.
     */
    public static final String KEY_ACTION = "action";
    public static final String KEY_ACTION_YES = "yes";
    public static final String KEY_ACTION_NO = "no";
    public static final String KEY_ACTION_REMIND = "remind";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private final BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equals(getResources().getString(R.string.action_received_sms))) {
                SubscriptionUtils.loadSubscribedOfferDetails(context);

                List<SubscribedOfferDetail> itemsToNotify = SubscriptionUtils.getOffersToBeConfirmed(getApplicationContext());

                if (itemsToNotify.size() > 0) {

                    // While SummaryActivity reports itself active, no notification is posted and
                    // the service stops, just as when nothing is pending.
                    if (!SummaryActivity.isActive) {
                        // With three pending offers, for example, nextInt(3) yields 0, 1 or 2, so
                        // each SMS notifies about one randomly chosen offer only.
                        SubscribedOfferDetail confirmedItem = itemsToNotify.get(new Random().nextInt(itemsToNotify.size()));
                        showNotification(confirmedItem);
                    } else {
                        stopSelf();
                    }
                } else {
                    stopSelf();
                }

            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(getResources().getString(R.string.action_received_sms));
        registerReceiver(receiver, intentFilter);
    }

    final void showNotification(SubscribedOfferDetail offer) {

        String typeOfRequest;
        AnalyticsTracker.logEvent(getApplicationContext(), getString(R.string.subscription_confirmation_notification));

        // Every state other than waiting for activation, active included, is labelled as an
        // unsubscription.
        if (offer.isWaitingForActivation()) {
            typeOfRequest = "Subscription";
        } else {
            typeOfRequest = "Unsubscription";
        }

        Intent notNoIntent = new Intent(getApplicationContext(), VerificationService.class);
        notNoIntent.putExtra(KEY_OFFER, offer);
        notNoIntent.putExtra(KEY_ACTION, KEY_ACTION_NO);
        // The request codes 0, 1 and 2 keep the three PendingIntents apart: intents that differ
        // only in extras count as equal, so with one code FLAG_UPDATE_CURRENT would make all
        // buttons share the last intent's extras.
        PendingIntent pendingNoIntent = PendingIntent.getService(getApplicationContext(), 0, notNoIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        Intent notYesIntent = new Intent(getApplicationContext(), VerificationService.class);
        notYesIntent.putExtra(KEY_OFFER, offer);
        notYesIntent.putExtra(KEY_ACTION, KEY_ACTION_YES);
        PendingIntent pendingYesIntent = PendingIntent.getService(getApplicationContext(), 1, notYesIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // The remind intent carries only the action, with no offer.
        Intent notNotIntent = new Intent(getApplicationContext(), VerificationService.class);
        notNotIntent.putExtra(KEY_ACTION, KEY_ACTION_REMIND);
        PendingIntent pendingNotIntent = PendingIntent.getService(getApplicationContext(), 2, notNotIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Service.NOTIFICATION_SERVICE);
        Notification notification = new NotificationCompat.Builder(getApplicationContext())
                .setTicker(offer.getName())
                .setContentTitle("Please Confirm!")
                .setContentText(typeOfRequest + " request for " + offer.getName() + " had been made is it successfull?")
                .setSmallIcon(R.drawable.ic_launcher)
                .setDefaults(Notification.DEFAULT_SOUND)
                .setAutoCancel(true)
                .setStyle(
                        new NotificationCompat.BigTextStyle().bigText(typeOfRequest + " request for " + offer.getName() + " has been made is it successfull?"))
                .addAction(R.drawable.action_remind, "", pendingNotIntent)
                .addAction(R.drawable.action_no, "", pendingNoIntent)
                .addAction(R.drawable.action_yes, "", pendingYesIntent).build();

        notificationManager.notify(NOTIFICATION_ID, notification);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(receiver);
    }

}
