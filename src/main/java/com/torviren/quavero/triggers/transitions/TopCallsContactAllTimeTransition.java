/*
 * Configures the top-calls-contact trigger with the all-time notification and share strings and
 * the call badge drawable.
 */
package com.torviren.quavero.triggers.transitions;

import android.content.Context;

import com.torviren.quavero.R;

public class TopCallsContactAllTimeTransition extends TopCallsContactTransition {
    public TopCallsContactAllTimeTransition(Context ctx) {
        // Uses the constructor without a period provider, unlike the billing-period variant.
        super(ctx, "top_calls_contact_all_time_transition",
                R.string.top_contact_calls_combined_notif_title,
                R.string.top_contact_calls_combined_notif_text,
                R.string.top_contact_calls_combined_notif_text_big,
                R.string.top_contact_calls_combined_share_text,
                R.string.top_contact_calls_combined_share_badge_subtitle,
                R.drawable.badge_call);
    }
}
