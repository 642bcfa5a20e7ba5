/*
 * Timeout task that SmsVerificationReceiver posts 60 seconds after a wait starts. It tells the
 * receiver's listener that no SMS arrived, if a listener is set.
 */
package com.torviren.quavero.firsttime;

class TimeoutRunnable implements Runnable {
    final SmsVerificationReceiver receiver;

    TimeoutRunnable(SmsVerificationReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    public void run() {
        if (receiver.listener != null) {
            receiver.listener.onSmsTimeout();
        }
    }
}
