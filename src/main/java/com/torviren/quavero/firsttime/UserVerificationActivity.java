/*
 * Host activity for phone verification that swaps fragments in R.id.frame and owns the single SMS
 * receiver. startWaiting registers the receiver and starts its 60-second timer, and stopWaiting
 * undoes both. The receiver's results reach VerificationActivityListener, which calls back into
 * deliverPin or notifyVerificationTimeout. Those methods act only when the current fragment is a
 * VerificationFragment.
 */
package com.torviren.quavero.firsttime;

import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

import com.torviren.quavero.R;
import com.torviren.quavero.util.Logger;

public class UserVerificationActivity extends AppCompatActivity {
    private SmsVerificationReceiver smsReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_verification);
        // One receiver instance serves the whole activity and is registered and unregistered
        // repeatedly as waits start and stop.
        smsReceiver = new SmsVerificationReceiver(new VerificationActivityListener(this));
        // On recreation the fragment manager restores the current fragment, so the first screen is
        // added only on a fresh start.
        if (savedInstanceState == null) {
            showFragment(PhoneNumberFragment.newInstance());
        }
    }

    @Override
    public void onBackPressed() {
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.frame);
        // Back is swallowed while verification is running and when the frame is empty.
        if (current != null && !(current instanceof VerificationFragment)) {
            super.onBackPressed();
        }
    }

    final void notifyVerificationTimeout() {
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.frame);
        if (current instanceof VerificationFragment) {
            ((VerificationFragment) current).onSmsTimeout();
        }
    }

    void deliverPin(String pin) {
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.frame);
        if (current instanceof VerificationFragment) {
            ((VerificationFragment) current).verifyCode(pin);
        }
    }

    public void showFragment(Fragment newrep) {
        try {
            // commitAllowingStateLoss lets timer and SMS callbacks swap screens even after state
            // has been saved. In that case the change may be lost on restore.
            getSupportFragmentManager().beginTransaction().
                    setCustomAnimations(R.anim.graph_fragmen_pop_enter_anim, R.anim.graph_fragmen_pop_exit_anim,
                            R.anim.graph_fragmen_pop_enter_anim, R.anim.graph_fragmen_pop_exit_anim
                    ).
                    replace(R.id.frame, newrep).commitAllowingStateLoss();

        } catch (Exception e) {
            // A failed transaction is only logged, and the current screen stays.
            Logger.logError(">>", ">>", e);
        }
    }

    public void startSmsListening() {
        IntentFilter intentFilter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
        // Maximum priority places this receiver first in the ordered SMS broadcast, which
        // abortBroadcast in the receiver relies on.
        intentFilter.setPriority(Integer.MAX_VALUE);
        registerReceiver(smsReceiver, intentFilter);
    }

    public void stopSmsListening() {
        // unregisterReceiver throws when the receiver is not registered. Swallowing that lets this
        // run twice: once from the listener and again from stopWaiting in
        // VerificationFragment.showError.
        try {
            unregisterReceiver(smsReceiver);
        } catch (Exception e) {
            // receiver was not registered
        }
    }

    /**
     * Listening starts before the timer, so an SMS that arrives early in the wait is not missed.
     */
    public void startWaiting() {
        startSmsListening();
        smsReceiver.scheduleTimeout();
    }

    public void stopWaiting() {
        stopSmsListening();
        smsReceiver.cancelTimeout();
    }
}
