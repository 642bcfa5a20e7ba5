package com.torviren.quavero.firsttime;

/**
 * Callbacks from SmsVerificationReceiver: one for a wait that ran out and one carrying the PIN
 * from a matching SMS.
 */
public interface VerificationListener {
    void onSmsTimeout();

    void onPinReceived(String pin);
}
