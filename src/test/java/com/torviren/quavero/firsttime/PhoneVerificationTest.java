/*
 * Runs the phone-number verification screen. The country is picked through CountryChooser and the
 * number is typed in. The PIN then arrives either as an incoming SMS or is typed by hand once the
 * 60-second wait runs out. askToVerify must run first, followed by receiveSms or
 * typePinAfterTimeout. Success is read from the shared preferences (the user id as country code
 * plus number, and the welcome flag) and from the activity finishing. Failure is read from the
 * fragment shown and its error text.
 */
package com.torviren.quavero.firsttime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pincode.codec.PinCodec;
import com.torviren.quavero.CountryChooser;
import com.torviren.quavero.R;
import com.torviren.quavero.TestPhone;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.time.Duration;

/**
 * Verification of the phone number, against the server stand-in's verification service: the PIN
 * comes back in an SMS from the service's number or is typed once the SMS wait times out.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneVerificationTest {

    /**
     * A ten-digit number; with India chosen, the stored id is this number prefixed with 91.
     */
    private static final String NUMBER = "9810012345";
    @Rule
    public final TestPhone phone = new TestPhone().served("in");
    private UserVerificationActivity activity;
    private SharedPreferences prefs;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(UserVerificationActivity.class).setup().get();
        prefs = PreferenceManager.getDefaultSharedPreferences(activity);
    }

    @Test
    public void pinFromTheSmsVerifiesTheNumber() throws Exception {
        askToVerify("India", NUMBER);
        // The SMS body carries the PinCodec encoding of 12345, the PIN that the other test also
        // sees accepted.
        receiveSms("+15555550123", Integer.toString(new PinCodec().encode(12345)));
        assertEquals("91" + NUMBER, prefs.getString("user_id", null));
        // Verification turns the welcome flag off; the default of true makes a missing key fail
        // the assert.
        assertFalse(prefs.getBoolean("com.torviren.quavero.Splash.KEY_SHOW_WELCOME", true));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void typedPinVerifiesTheNumberAndAWrongOneIsRefused() throws Exception {
        askToVerify("India", NUMBER);
        // The encoding of 54321 is a wrong PIN, so the screen returns to number entry with an
        // error.
        typePinAfterTimeout(Integer.toString(new PinCodec().encode(54321)));
        assertTrue(current() instanceof PhoneNumberFragment);
        // The message runs straight into 91 plus the number with no space, and shows matches only
        // the whole text.
        assertTrue(shows(activity.getWindow().getDecorView(), "Unable to verify this number:91" + NUMBER));
        assertFalse(prefs.contains("user_id"));

        // the number is still filled in: ask again and type the right PIN
        activity.findViewById(R.id.done).performClick();
        waitForStatus("Waiting for SMS");
        typePinAfterTimeout(Integer.toString(new PinCodec().encode(12345)));
        assertEquals("91" + NUMBER, prefs.getString("user_id", null));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void emptyNumberIsRefused() throws Exception {
        askToVerify("India", "");
        // The error is set on the field itself, and no SMS wait starts.
        assertEquals("phone can't be empty", ((EditText) activity.findViewById(R.id.phoneNumber)).getError().toString());
        assertTrue(current() instanceof PhoneNumberFragment);
    }

    /**
     * Picks the country in the chooser activity, hands its result back by hand, types the number
     * and presses done. A non-empty number then waits for the SMS-wait status.
     */
    private void askToVerify(String country, String number) throws Exception {
        activity.findViewById(R.id.chooseCountry).performClick();
        Intent chooserIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
        CountryChooser chooser = TestPhone.start(chooserIntent);
        ListView countries = (ListView) chooser.findViewById(android.R.id.list);
        // Every row whose text starts with the country name is clicked, not only the first one.
        for (int i = 0; i < countries.getCount(); i++) {
            if (countries.getItemAtPosition(i).toString().startsWith(country)) {
                countries.performItemClick(null, i, i);
            }
        }
        // The chooser runs as a separate activity, so its result code and intent are passed back
        // to the verification activity here.
        shadowOf(activity).receiveResult(chooserIntent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        ((EditText) activity.findViewById(R.id.phoneNumber)).setText(number);
        activity.findViewById(R.id.done).performClick();
        // Idling the main looper lets the work posted by the click run before the status is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        // An empty number is refused at once, so the status would never appear.
        if (!number.isEmpty()) {
            waitForStatus("Waiting for SMS");
        }
    }

    private void typePinAfterTimeout(String pin) {
        // Advancing the main looper's clock by 60 seconds runs out the SMS wait, which must bring
        // up ManualPinFragment.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertTrue(current() instanceof ManualPinFragment);
        ((TextView) activity.findViewById(R.id.manualCode)).setText(pin);
        activity.findViewById(R.id.manualDone).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The SMS as the phone hands it to the app: one GSM 7-bit SMS-DELIVER PDU. */
    private void receiveSms(String sender, String body) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        // Address digits go in semi-octets, and an odd digit count is padded with F. For
        // +15555550123, the 11 digits become 12 nibbles.
        String digits = sender.substring(1) + (sender.length() % 2 == 0 ? "F" : "");
        pdu.write(0); // no service centre
        pdu.write(0x04); // SMS-DELIVER
        // The address length counts digits, not bytes: 11 here, without the F.
        pdu.write(sender.length() - 1);
        pdu.write(0x91); // international number
        for (int i = 0; i < digits.length(); i += 2) {
            // Each pair of digits is stored low nibble first, so "15" is written as 0x51.
            pdu.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
        }
        pdu.write(0); // protocol
        pdu.write(0); // GSM 7-bit alphabet
        pdu.write(new byte[7], 0, 7); // time stamp
        // User data length is in septets, one per character.
        pdu.write(body.length());
        int bits = 0;
        int value = 0;
        for (char c : body.toCharArray()) {
            // Packs the 7-bit characters end to end: each one's low 7 bits go above the bits still
            // pending, and whole bytes are flushed low byte first. For the digits the PIN is made
            // of, the GSM default alphabet code equals the ASCII code. Five characters take 35
            // bits: four full bytes, then a last byte holding 3 bits.
            value |= (c & 0x7f) << bits;
            bits += 7;
            for (; bits >= 8; bits -= 8, value >>= 8) {
                pdu.write(value & 0xff);
            }
        }
        // Writes the leftover bits of the last character; the unused high bits of that byte are 0.
        if (bits > 0) {
            pdu.write(value);
        }
        // SMS_RECEIVED carries its PDUs as an Object array under "pdus".
        activity.sendOrderedBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[]{pdu.toByteArray()}), null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void waitForStatus(String status) throws Exception {
        // The title view may be absent while the fragments change, hence the null check before
        // reading it.
        TestPhone.waitFor(() -> activity.findViewById(R.id.title) != null && status.equals(TestPhone.text(activity, R.id.title)));
    }

    private Fragment current() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.frame);
    }

    private static boolean shows(View view, String text) {
        // Searches the view tree depth first for a TextView whose text equals the whole string.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
