/*
 * Opens FrameActivity to show ViewAllSmsFragment for one carrier. The extras carry the owning
 * summary row's range and filter plus the carrier name.
 */
package com.torviren.quavero.sms;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.torviren.quavero.FrameActivity;

class NetworkClickListener implements View.OnClickListener {
        final NetworkSummaryRow owner;
        final Context context;
        final String carrier;

        NetworkClickListener(NetworkSummaryRow owner, Context context, String carrier) {
            this.owner = owner;
            this.context = context;
            this.carrier = carrier;
        }

        @Override
        public void onClick(View view) {
            Bundle b = new Bundle();
            Intent i = new Intent(context, FrameActivity.class);

            // Range and filter are read from the row when the tap happens, not when the listener
            // is built. Later setRange or setFilter calls therefore change what the opened screen
            // receives.
            owner.range.saveToBundle(b);
            owner.filter.saveToBundle(b);
            b.putString("carrier_name", carrier);
            i.putExtras(b);
            i.putExtra("HSHLayout", true);
            i.putExtra("class_key", ViewAllSmsFragment.class.getName());
            context.startActivity(i);
        }
    }
