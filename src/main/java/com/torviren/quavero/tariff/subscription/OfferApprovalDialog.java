/*
 * Asks the user, through a non-cancelable dialog, whether a pending subscription or unsubscription
 * request went through. appLaunched starts a background task that puts the last offer awaiting
 * confirmation into the static sOffer; back on the main thread the dialog is shown if an offer is
 * set, the app is in the foreground and no dialog is already up. The task, the show method and the
 * dialog share sOffer and isDialogVisible, and every button clears both; Remind Later starts
 * ConfirmationHandlingService to prompt again later.
 */
package com.torviren.quavero.tariff.subscription;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.widget.Toast;

import com.torviren.quavero.BaseActivity;
import com.torviren.quavero.QuaveroApplication;
import com.torviren.quavero.R;
import com.torviren.quavero.analytics.AnalyticsTracker;
import com.torviren.quavero.tariff.TariffData;

import java.util.List;

public class OfferApprovalDialog {

    private static final String TAG = "OfferApprovalDialog";
    /**
     * Offer the dialog asks about; also stored in the dialog's arguments so it survives a process
     * restart.
     */
    static SubscribedOfferDetail sOffer;
    /**
     * True from showing the dialog until a button is pressed, so further show requests in between
     * are ignored.
     */
    static boolean isDialogVisible = false;

    public static void appLaunched(Activity context) {
        WaitingOffersTask waitingOffersTask = new WaitingOffersTask(context);
        waitingOffersTask.execute();
    }

    static void showApprovalDialog(Activity context) {
        if (!isDialogVisible && QuaveroApplication.isInForeground()) {
            ConfirmationDialog dialog = new ConfirmationDialog();
            // The offer goes with the dialog too, so a dialog restored in a new process has it.
            Bundle arguments = new Bundle();
            arguments.putSerializable(TAG, sOffer);
            dialog.setArguments(arguments);
            // The activity must be an AppCompatActivity; the casts here fail otherwise.
            dialog.show(((AppCompatActivity) context).getSupportFragmentManager(), TAG);
            // With cancelling off, back or an outside tap cannot close the dialog, so
            // isDialogVisible is only reset by a button.
            dialog.setCancelable(false);

            // set frame fragment is target fragment, so we can invoke data-refresh to it from dialog
            dialog.setTargetFragment(((AppCompatActivity) context).getSupportFragmentManager().findFragmentById(R.id.frame), 5);

            BaseActivity.COUNT++;
            isDialogVisible = true;
        }
    }

    static class WaitingOffersTask extends AsyncTask<Void, Void, SubscribedOfferDetail> {

        Activity context;

        public WaitingOffersTask(Activity context) {
            this.context = context;
        }

        @Override
        protected SubscribedOfferDetail doInBackground(Void... params) {
            List<SubscribedOfferDetail> itemsToNotify = SubscriptionUtils.getOffersToBeConfirmed(context);

            if (itemsToNotify.size() > 0) {
                // The last pending offer is chosen; with an empty list sOffer keeps its earlier
                // value, which after a button press is null, so no dialog is shown.
                sOffer = itemsToNotify.get(itemsToNotify.size() - 1);
            }

            return sOffer;
        }

        @Override
        protected void onPostExecute(SubscribedOfferDetail subscribedOfferDetail) {
            super.onPostExecute(subscribedOfferDetail);

            if (sOffer != null) {
                showApprovalDialog(context);
            }
        }
    }

    public static class ConfirmationDialog extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            if (sOffer == null) {
                // Restored after the process was killed: the offer and the visible flag come back.
                sOffer = (SubscribedOfferDetail) getArguments().getSerializable(TAG);
                // Raising the flag here keeps a later show request from adding a second dialog
                // over the restored one.
                isDialogVisible = true;
            }
            AnalyticsTracker.logEvent(getActivity(), getString(R.string.dialog_offer_approval));
            String title = "Please Confirm!";

            String typeOfRequest = sOffer.isWaitingForActivation() ? getString(R.string.subscription) : getString(R.string.unsubscription);

            String text = typeOfRequest + String.format(getString(R.string.request_successful), sOffer.getName());

            // The name must appear in the text; indexOf takes its first occurrence, so if the name
            // starts at 12 and has 10 characters, characters 12 to 21 turn bold.
            int startIndex = text.indexOf(sOffer.getName());

            SpannableStringBuilder styledMessage = new SpannableStringBuilder(text);
            styledMessage.setSpan(new StyleSpan(Typeface.BOLD),
                    startIndex, startIndex + sOffer.getName().length(),
                    Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            styledMessage.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.midnight_light_blue)),
                    0, text.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            return new AlertDialog.Builder(getActivity()).setTitle(title).setMessage(styledMessage)
                    .setPositiveButton("Yes", mOnClickListener)
                    .setNegativeButton("No", mOnClickListener)
                    .setNeutralButton("Remind Later", mOnClickListener)
                    .create();

        }

        private DialogInterface.OnClickListener mOnClickListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                if (which == DialogInterface.BUTTON_POSITIVE) {
                    //do positive activities here
                    SubscriptionUtils.operationSuccessful(sOffer, getActivity());
                    getActivity().setResult(Activity.RESULT_OK);
                    Toast.makeText(getActivity(), R.string.msg_affect_current_bill, Toast.LENGTH_SHORT).show();
                    try {
                        // A NullPointerException from the reload or the callback is caught, so the
                        // flag and offer are still reset below.
                        TariffData.loadSubscribedBillModelSafely(getActivity(), null, true);
                        if (getTargetFragment() != null) {
                            // Code 5 matches the request code given with setTargetFragment,
                            // letting the frame fragment refresh its data.
                            getTargetFragment().onActivityResult(5, Activity.RESULT_OK, null);
                        }
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }

                } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                    //do negative activities here
                    SubscriptionUtils.operationFailed(sOffer, getActivity());
                } else if (which == DialogInterface.BUTTON_NEUTRAL) {
                    //do remind later stuff here

                    Intent intent = new Intent(getActivity(), ConfirmationHandlingService.class);
                    // The started service re-broadcasts the show-dialog action each minute while
                    // offers are still pending.
                    getActivity().startService(intent);

                    dismiss();
                }

                // Reached after every button, so the next show request or launch can bring up a
                // dialog again.
                isDialogVisible = false;

                sOffer = null;

            }
        };


    }
}
