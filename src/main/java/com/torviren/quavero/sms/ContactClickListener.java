/*
 * Click handler for one contact row: a tap passes the stored context and top contact to
 * IntentLauncher.openTopContactGraph.
 */
package com.torviren.quavero.sms;

import android.content.Context;
import android.view.View;

import com.torviren.quavero.phone.PhoneFragment;
import com.torviren.quavero.util.IntentLauncher;

class ContactClickListener implements View.OnClickListener {
        /**
         * The owning row holder is stored, but onClick reads only the context and the contact.
         */
        final SmsContactRowHolder owner;
        final Context context;
        final PhoneFragment.TopContact contact;
        ContactClickListener(SmsContactRowHolder owner, Context context, PhoneFragment.TopContact contact) {
            this.owner = owner;
            this.context = context;
            this.contact = contact;
        }

        @Override
        public void onClick(View v) {
            IntentLauncher.openTopContactGraph(context, contact);
        }
    }
