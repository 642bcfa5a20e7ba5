package com.torviren.quavero.firsttime;

import android.content.Context;
import android.os.Bundle;

import com.torviren.quavero.database.ResultLoader;
import com.quavero.api.model.CarriersResponse;

class VerificationLoader extends ResultLoader<CarriersResponse> {
    final VerificationLoaderCallbacks callbacks;
    final Bundle args;

    VerificationLoader(VerificationLoaderCallbacks callbacks, Context context, Bundle args) {
        super(context);
        this.callbacks = callbacks;
        this.args = args;
    }

    @Override
    public CarriersResponse loadInBackground() {
        return loadResponse();
    }

    public CarriersResponse loadResponse() {
        if (callbacks.fragment.response != null) {
            return callbacks.fragment.response;
        } else {
            args.getString("number");
            return null;
        }
    }
}
