/*
 * Verification screen that either requests a PIN SMS for the number or checks a PIN it already
 * has. onCreate builds the full number from the arguments and takes a partial wake lock, then
 * either starts VerificationLoader or calls verifyCode. The loader's result, an SMS PIN from the
 * activity, or a manual PIN all end in verifyCode. That method saves the user id and finishes the
 * activity on a match, or returns to phone entry with an error. A timeout hands the same arguments
 * to the manual PIN screen.
 */
package com.torviren.quavero.firsttime;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager.LoaderCallbacks;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torviren.quavero.R;
import com.torviren.quavero.util.MiscUtils;
import com.quavero.api.model.CarriersResponse;
import com.pincode.codec.PinCodec;

public class VerificationFragment extends Fragment {
    /**
     * VerificationLoader returns this value, when set, instead of calling the service again.
     */
    CarriersResponse response;
    String fullNumber;
    /**
     * Once set, VerificationLoaderCallbacks no longer switches the status to "Waiting for SMS".
     */
    String receivedPin;
    private UserVerificationActivity activity;
    private WakeLock wakeLock;
    private int countryCode;
    private LoaderCallbacks<CarriersResponse> loaderCallbacks = new VerificationLoaderCallbacks(this);

    public static VerificationFragment newInstance(int code, String number) {
        VerificationFragment frag = new VerificationFragment();
        Bundle args = new Bundle();
        args.putInt("countryCode", code);
        args.putString("number", number);
        frag.setArguments(args);
        return frag;
    }

    public static VerificationFragment newInstanceFromArgs(Bundle args) {
        VerificationFragment frag = new VerificationFragment();
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance survives configuration changes, which keeps the wake lock, the fields and
        // the pending loader.
        setRetainInstance(true);
        Bundle args = getArguments();
        countryCode = args.getInt("countryCode");
        String number = args.getString("number");
        // The country code and local number are joined as text. For example, 49 and "15112345"
        // give "4915112345".
        fullNumber = countryCode + number;
        String pin = args.getString("pin");
        // onAttach runs before onCreate and has already created the lock.
        acquireWakeLock();
        if (TextUtils.isEmpty(pin)) {
            setStatus("Verifying", "Please wait...");
            Bundle b = new Bundle();
            b.putString("number", fullNumber);
            // The loader id comes from a hash of the full number, and the bundle passes that
            // number on to VerificationLoader as "number".
            getLoaderManager().initLoader(MiscUtils.hashOf(fullNumber), b, loaderCallbacks);
        } else {
            setStatus("SMS Received", "Please wait...");
            verifyCode(pin);
        }
    }

    // the decoded pin must match the last five digits of the number
    public void verifyCode(String code) {
        try {
            receivedPin = code;
            PinCodec codec = new PinCodec();
            // A non-numeric code such as a full SMS text throws NumberFormatException and ends in
            // showError.
            int generated = codec.decode(Integer.parseInt(code));
            // For "4915112345" the last five characters give 12345. A number shorter than five
            // characters throws, and the general catch handles it.
            int expected = Integer.parseInt(fullNumber.substring(fullNumber.length() - 5));
            if (generated == expected) {
                saveAndFinish();
            } else {
                showError("Unable to verify this number:" + fullNumber);
            }
        } catch (NumberFormatException ex) {
            showError("Unable to verify this number:" + fullNumber);
        } catch (Exception e) {
            showError("Unable to verify this number:" + fullNumber);
        }

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = (UserVerificationActivity) activity;
        // A retained instance that reattaches keeps its existing lock rather than replacing it.
        if (wakeLock == null) {
            // A partial wake lock keeps the CPU running with the screen off while the SMS is
            // awaited.
            wakeLock = ((PowerManager) activity.getSystemService(Context.POWER_SERVICE))
                    .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                            "SMS Verification");
        }
    }

    private void acquireWakeLock() {
        wakeLock.acquire();
    }

    private void releaseWakeLock() {
        // The isHeld check lets several paths such as showError, saveAndFinish and onDestroy call
        // this without releasing more times than the lock was acquired.
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    @Override
    public void onDestroy() {
        releaseWakeLock();
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_verification_user, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    final void showError(String msg) {
        // The SMS receiver and timer stop before the screen changes, so no late PIN or timeout
        // reaches the next screen.
        activity.stopWaiting();
        // The arguments bundle goes back with the message, so phone entry shows the alert and
        // prefills the country code and number.
        activity.showFragment(PhoneNumberFragment.newInstanceWithArgs(
                msg, getArguments())
        );
        releaseWakeLock();
    }

    private void saveAndFinish() {
        // getActivity is null when the fragment is detached, and in that case nothing is saved.
        final Activity activity = getActivity();
        if (activity != null) {
            Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
            // The welcome screen is marked as seen and the full number becomes the stored user id.
            editor.putBoolean("com.torviren.quavero.Splash.KEY_SHOW_WELCOME", false);
            editor.putString("user_id", fullNumber);
            editor.commit();
            activity.finish();
            releaseWakeLock();
        }
    }

    void setStatus(String status, String desc) {
        View view = getView();
        // getView is null until onCreateView has run, and calls made before that leave the screen
        // unchanged.
        if (view != null) {
            TextView titleView = (TextView) view.findViewById(R.id.title);
            TextView descView = (TextView) view.findViewById(R.id.desc);
            titleView.setText(status);
            descView.setText(desc);
        }
    }

    public void onSmsTimeout() {
        releaseWakeLock();
        if (activity != null) {
            Bundle args = getArguments();
            // The manual PIN screen gets the same arguments so it can show the number and later
            // resubmit with the PIN added.
            activity.showFragment(ManualPinFragment.newInstance(args));
        }
    }
}
