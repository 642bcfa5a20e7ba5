/*
 * Configures the top-calls-contact trigger for a month period with the monthly notification and
 * share strings.
 */
package com.torviren.quavero.triggers.transitions;

import android.content.Context;

import com.torviren.quavero.R;
import com.torviren.quavero.triggers.MonthPeriodProvider;

public class TopCallsContactBillingPeriodTransition extends TopCallsContactTransition {
    public TopCallsContactBillingPeriodTransition(Context ctx) {
        // Only the badge subtitle resource is shared with the all-time variant; the period
        // provider is a new MonthPeriodProvider.
        super(ctx, "top_calls_contact_billing_period_transition", new MonthPeriodProvider(),
                R.string.monthly_top_contact_calls_combined_notif_title,
                R.string.monthly_top_contact_calls_combined_notif_text,
                R.string.monthly_top_contact_calls_combined_notif_text_big,
                R.string.monthly_top_contact_calls_combined_share_text,
                R.string.top_contact_calls_combined_share_badge_subtitle,
                R.drawable.badge_call);
    }
}
