/*
 * Receiver for incoming SMS broadcasts during verification that also owns the 60-second wait
 * timer. Once registered, it looks for a message from the verification sender and reports its body
 * as the PIN to the listener. If no such message arrives first, TimeoutRunnable reports a timeout.
 * Both outcomes go through the same Handler, so a received PIN cancels the pending timeout.
 */
package com.torviren.quavero.firsttime;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.SmsMessage;

public class SmsVerificationReceiver extends BroadcastReceiver {
    VerificationListener listener;
    /**
     * The Handler is tied to the thread that builds the receiver; here that is the activity's
     * onCreate, so callbacks run on the main thread.
     */
    private Handler handler = new Handler();

    public SmsVerificationReceiver(VerificationListener listener) {
        this.listener = listener;
    }

    public void scheduleTimeout() {
        // Clearing first keeps at most one timeout pending, so calling this again restarts the
        // full 60 seconds.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new TimeoutRunnable(this), 60000);
    }

    public void cancelTimeout() {
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("android.provider.Telephony.SMS_RECEIVED".equals(intent.getAction())) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                // Each PDU is one raw message part, decoded below in arrival order.
                Object[] pdus = (Object[]) bundle.get("pdus");
                SmsMessage[] msgs = new SmsMessage[pdus.length];
                for (int i = 0; i < pdus.length; i++) {
                    msgs[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
                }
                for (int i = 0; i < msgs.length; i++) {
                    String body = msgs[i].getMessageBody();
                    String sender = msgs[i].getOriginatingAddress();
                    // Only messages from one fixed sender number count as verification messages;
                    // all others are passed over.
                    if (isFromVerificationSender(sender)) {
                        // This stops lower-priority receivers of the ordered broadcast from
                        // getting the message. The activity registers this receiver at the highest
                        // priority so it runs first.
                        abortBroadcast();
                        String pin = extractCode(body);
                        if (listener != null) {
                            // Clearing the pending timeout before delivery means onSmsTimeout
                            // cannot also fire for this wait.
                            handler.removeCallbacksAndMessages(null);
                            listener.onPinReceived(pin);
                        }
                        // Only the first matching part is handled per broadcast.
                        break;
                    }
                }
            }
        }
    }

    private boolean isFromVerificationSender(String sender) {
        return "+15555550123".equals(sender);
    }

    private String extractCode(String body) {
        // The whole body is returned, so VerificationFragment.verifyCode must be able to parse the
        // entire text as an integer.
        return body;
    }
}
