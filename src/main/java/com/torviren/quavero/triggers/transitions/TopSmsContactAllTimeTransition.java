/*
 * Configures the top-SMS-contact trigger with the all-time notification and share strings and the
 * message badge drawable.
 */
package com.torviren.quavero.triggers.transitions;

import android.content.Context;

import com.torviren.quavero.R;

class TopSmsContactAllTimeTransition extends TopSmsContactTransition {
    public TopSmsContactAllTimeTransition(Context ctx) {
        // Uses the constructor without a period provider, so the period comes from the
        // CursorTrigger default.
        super(ctx, "top_sms_contact_all_time_transition",
                R.string.top_contact_sms_combined_notif_title,
                R.string.top_contact_sms_combined_notif_text,
                R.string.top_contact_sms_combined_notif_text_big,

                R.string.top_contact_sms_combined_share_text,
                R.string.top_contact_sms_combined_share_badge_subtitle,
                R.drawable.badge_msg);
    }
}
