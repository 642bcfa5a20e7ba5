/*
 * Loader callbacks for the verification screen. They create VerificationLoader with the fragment's
 * activity and map the service's reply onto the fragment: a missing reply or a "not sent" status
 * returns to phone entry with an error, and a "sent" status shows the waiting message.
 */
package com.torviren.quavero.firsttime;

import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;

import com.quavero.api.model.CarriersResponse;

class VerificationLoaderCallbacks implements LoaderManager.LoaderCallbacks<CarriersResponse> {
    final VerificationFragment fragment;

    VerificationLoaderCallbacks(VerificationFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onLoadFinished(Loader<CarriersResponse> loader, CarriersResponse data) {
        handleLoadResult(loader, data);
    }

    @Override
    public void onLoaderReset(Loader<CarriersResponse> loader) {

    }

    @Override
    public Loader<CarriersResponse> onCreateLoader(int id, Bundle args) {
        // args is the bundle passed to initLoader, carrying the full number.
        return new VerificationLoader(this, fragment.getActivity(), args);
    }

    public void handleLoadResult(Loader<CarriersResponse> loader, CarriersResponse data) {
        // The loader is dropped at once, so a later initLoader with the same number-derived id
        // starts a new request instead of redelivering this result.
        fragment.getLoaderManager().destroyLoader(loader.getId());
        if (data == null) {
            fragment.showError("Are you connected to Internet?");
        } else {
            if ("VERIFICATION SMS SENT.".equals(data.getStatus())) {
                // If a PIN has already arrived and is being checked, its status is not
                // overwritten.
                if (TextUtils.isEmpty(fragment.receivedPin)) {
                    fragment.setStatus("Waiting for SMS", "Please wait...");
                }
            } else {
                // Any status other than these two leaves the screen as it is.
                if ("VERIFICATION SMS NOT SENT.".equals(data.getStatus())) {
                    fragment.showError("We could't send SMS to " + fragment.fullNumber);
                }
            }
        }
    }
}
