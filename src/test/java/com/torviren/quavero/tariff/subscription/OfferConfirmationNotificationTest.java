/*
 * Checks the path from a waiting offer to its activation while the app is closed. The dashboard is
 * launched, an offer waiting for activation is added, and the dashboard is finished and destroyed.
 * The NotificationService start request that this leaves behind is picked out and run. A broadcast
 * of the received-SMS action must then post exactly one notification naming the offer. Its yes
 * action's intent, run through VerificationService, must remove the notification and leave the
 * offer subscribed with nothing left to confirm.
 */
package com.torviren.quavero.tariff.subscription;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.torviren.quavero.R;
import com.torviren.quavero.SummaryActivity;
import com.torviren.quavero.TestPhone;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * With the app closed, an SMS that arrives while an offer waits for activation posts the
 * confirmation notification; its "yes" action has the verification service activate the offer.
 */
@RunWith(RobolectricTestRunner.class)
public class OfferConfirmationNotificationTest {
    /**
     * pastFirstRun starts the phone with its first run already done.
     */
    @Rule
    public final TestPhone phone = new TestPhone().pastFirstRun();
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void yesOnTheNotificationActivatesTheWaitingOffer() {
        ActivityController<?> dashboard = TestPhone.launch(new Intent(context, SummaryActivity.class));
        SubscriptionUtils.addOffer(new SubscribedOfferDetail("Airtel 1GB Data Pack",
                SubscribedOfferDetail.STATE_WAITING_FOR_ACTIVATION), context);
        // closing the app with the offer still waiting starts the notification service
        dashboard.get().finish();
        // The full lifecycle down to destroy is what counts as closing the app here.
        dashboard.pause().stop().destroy();
        Intent started;
        // Skips the other services the app started until the NotificationService request turns up.
        do {
            started = shadowOf((Application) context).getNextStartedService();
        } while (!NotificationService.class.getName().equals(started.getComponent().getClassName()));
        // The service is created and given the captured intent with start id 1, as the system
        // would do.
        Robolectric.buildService(NotificationService.class, started).create().startCommand(0, 1);

        // The action string comes from the app's resources, matching what the service listens for.
        context.sendBroadcast(new Intent(context.getString(R.string.action_received_sms)));
        // Idling delivers the broadcast before the notification is checked.
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(notifications).size());
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertTrue(notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString()
                .startsWith("Subscription request for Airtel 1GB Data Pack"));

        // the actions are remind, no and yes
        Intent yes = shadowOf(notification.actions[2].actionIntent).getSavedIntent();
        Robolectric.buildService(VerificationService.class, yes).create().startCommand(0, 1);
        assertEquals(0, shadowOf(notifications).size());
        // Stored offer details are reloaded before they are queried.
        SubscriptionUtils.loadSubscribedOfferDetails(context);
        assertTrue(SubscriptionUtils.isAlreadySubscribe("Airtel 1GB Data Pack", context));
        assertTrue(SubscriptionUtils.getOffersToBeConfirmed(context).isEmpty());
    }
}
