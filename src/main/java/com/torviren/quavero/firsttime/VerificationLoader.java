/*
 * Background loader behind the verification screen. It returns the fragment's cached response if
 * one exists; otherwise it POSTs the full number to the send_verification_sms endpoint with the
 * app credential. A network failure yields null, which VerificationLoaderCallbacks reports as a
 * connectivity error.
 */
package com.torviren.quavero.firsttime;

import android.content.Context;
import android.os.Bundle;

import com.torviren.quavero.database.ResultLoader;
import com.torviren.quavero.util.CredentialProvider;
import com.quavero.api.ApiRequest;
import com.quavero.api.model.CarriersResponse;
import com.quavero.api.model.LookupRequest;

import java.io.IOException;

class VerificationLoader extends ResultLoader<CarriersResponse> {
    final VerificationLoaderCallbacks callbacks;
    /**
     * The bundle built in VerificationFragment.onCreate holds the full number under "number".
     */
    final Bundle args;

    VerificationLoader(VerificationLoaderCallbacks callbacks, Context context, Bundle args) {
        super(context);
        this.callbacks = callbacks;
        this.args = args;
    }

    @Override
    public CarriersResponse loadInBackground() {
        // This runs on the loader's worker thread, so the network call stays off the main thread.
        return loadResponse();
    }

    public CarriersResponse loadResponse() {
        if (callbacks.fragment.response != null) {
            return callbacks.fragment.response;
        } else {
            // asks the verification service to send the PIN SMS to the number
            LookupRequest request = new LookupRequest().setOwner(args.getString("number"));
            try {
                return new ApiRequest<CarriersResponse>(CredentialProvider.getCredential(getContext()),
                        "POST", "send_verification_sms", request, CarriersResponse.class) { }.execute();
            } catch (IOException e) {
                // Only IOException becomes null; any other exception propagates.
                return null;
            }
        }
    }
}
