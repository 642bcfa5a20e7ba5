/*
 * Keeps a once-a-minute reminder running while offers still wait for confirmation: each tick
 * broadcasts the show-dialog action, then either schedules the next tick or stops the service when
 * the pending list is empty.
 */
package com.torviren.quavero.tariff.subscription;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import com.torviren.quavero.R;

public class ConfirmationHandlingService extends Service {

    Handler mHandler;
    private Runnable mRunnable;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        setHandler();

        // START_STICKY asks the system to recreate the service after it is killed, which runs
        // onStartCommand again and restarts the timer.
        return START_STICKY;
    }


    public void setHandler() {

        // Cancelling the earlier runnable first means a repeated start resets the one-minute wait
        // instead of stacking timers.
        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnable);
        }
        mHandler = new Handler();

        mRunnable = new Runnable() {

            @Override
            public void run() {

                Intent intent = new Intent();
                intent.setAction(getResources().getString(R.string.action_show_dialog));
                sendBroadcast(intent);

                if (mHandler != null && SubscriptionUtils.getOffersToBeConfirmed(getApplicationContext()).size() > 0) {
                    mHandler.postDelayed(this, 1 * 60 * 1000);
                } else {
                    stopSelf();
                }

            }
        };

        mHandler.postDelayed(mRunnable, 1 * 60 * 1000);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mHandler.removeCallbacks(mRunnable);
        mHandler = null;
    }

}
