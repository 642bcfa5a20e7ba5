/*
 * Bridges SMS receiver events to the activity. Each event first unregisters the receiver, then
 * forwards the timeout or PIN to the current verification screen.
 */
package com.torviren.quavero.firsttime;

class VerificationActivityListener implements VerificationListener {
    final UserVerificationActivity activity;

    VerificationActivityListener(UserVerificationActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSmsTimeout() {
        // The timer has already fired, so only the receiver needs stopping here.
        activity.stopSmsListening();
        activity.notifyVerificationTimeout();
    }

    @Override
    public void onPinReceived(String pin) {
        activity.stopSmsListening();
        activity.deliverPin(pin);
    }
}
