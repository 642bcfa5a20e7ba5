/*
 * Builds and fires the intents that open each screen. Fragment screens go through frame, which
 * names the fragment class for FrameActivity, or through graph, which does the same for
 * GraphActivity and adds the contact and back-stack extras. Other screens are activities started
 * directly. Where startActivityForResult is used, the result goes to the fragment or activity that
 * made the call, under the request code it passed or the one fixed in the method.
 */
package com.torviren.quavero.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import com.torviren.quavero.AboutActivity;
import com.torviren.quavero.CountryChooser;
import com.torviren.quavero.CustomDateRangeFragment;
import com.torviren.quavero.EditTariffActivity;
import com.torviren.quavero.FeedbackActivity;
import com.torviren.quavero.FrameActivity;
import com.torviren.quavero.GraphActivity;
import com.torviren.quavero.IntroActivity;
import com.torviren.quavero.R;
import com.torviren.quavero.SettingsActivity;
import com.torviren.quavero.WelcomeActivity;
import com.torviren.quavero.backup.BackupRestoreActivity;
import com.torviren.quavero.intro.FeatureInfo;
import com.torviren.quavero.intro.FeatureListFragment;
import com.torviren.quavero.intro.FeatureTourFragment;
import com.torviren.quavero.phone.PhoneDetailFragment;
import com.torviren.quavero.phone.PhoneFragment;
import com.torviren.quavero.phone.contacttype.ContactsType;
import com.torviren.quavero.sms.SmsDetailFragment;
import com.torviren.quavero.summary.InfoFragment;
import com.torviren.quavero.survey.SurveyWebFragment;
import com.torviren.quavero.tariff.EditTariffFragment;
import com.torviren.quavero.tariff.NoMobileDataActivity;
import com.torviren.quavero.tariff.plans.SubscriptionFacet;
import com.torviren.quavero.tariff.subscription.SubscribedOffersActivity;
import com.torviren.quavero.tariff.ui.BillDetailsActivity;
import com.torviren.quavero.tariff.ui.OfferDetailActivity;
import com.torviren.quavero.tariff.ui.OfferDetailFragment;
import com.torviren.quavero.tariff.ui.PlanDetailsFragment;
import com.torviren.quavero.tariff.ui.PlansComparisonFragment;
import com.torviren.quavero.tariff.ui.SearchOffersActivity;

/**
 * Starts the app's screens. Fragments without an activity of their own are shown in FrameActivity
 * (extra "class_key"), the contact graphs in GraphActivity.
 */
public class IntentLauncher {
    /** Extra of FeedbackActivity: the Uri of the screenshot to attach. */
    public static final String KEY_SCREENSHOT = "screenshot";
    /** Extra of NoMobileDataActivity: the simple name of the screen that opened it. */
    public static final String KEY_SOURCE_SCREEN = "source_screen";

    /**
     * FrameActivity receives only the fragment's class name, so any arguments the fragment needs
     * travel as further extras, which the callers add to the returned intent.
     */
    private static Intent frame(Context context, Class<? extends Fragment> fragment) {
        return new Intent(context, FrameActivity.class).putExtra("class_key", fragment.getName());
    }

    /**
     * Both graph methods below build on this intent. Each graph screen gets the contact and the
     * same two back-stack extras, with a fixed name.
     */
    private static Intent graph(Context context, Class<? extends Fragment> fragment, PhoneFragment.TopContact contact) {
        return new Intent(context, GraphActivity.class).putExtra("class_key", fragment.getName())
                .putExtra("contact", contact)
                .putExtra("add_to_back_stack_key", true)
                .putExtra("add_to_back_stack_name_key", "GRAPH_MAIN_TRANSACTION");
    }

    /**
     * Welcome and intro are activities of their own, started with no extras.
     */
    public static void openWelcome(Activity activity) {
        activity.startActivity(new Intent(activity, WelcomeActivity.class));
    }

    public static void openIntro(Activity activity) {
        activity.startActivity(new Intent(activity, IntroActivity.class));
    }

    public static void openIntroFrame(Activity activity) {
        activity.startActivity(frame(activity, FeatureListFragment.class));
    }

    /**
     * position and featureInfo go under the tour fragment's own key constants, so the fragment
     * reads them back by those keys.
     */
    public static void openFeatureInfoFrame(Activity activity, int position, FeatureInfo featureInfo) {
        activity.startActivity(frame(activity, FeatureTourFragment.class)
                .putExtra(FeatureTourFragment.ID_KEY, position)
                .putExtra(FeatureTourFragment.OBJECT_KEY, featureInfo));
    }

    /**
     * Survey, summary and custom date range open inside FrameActivity with no arguments.
     */
    public static void openSurveyFrame(Activity activity) {
        activity.startActivity(frame(activity, SurveyWebFragment.class));
    }

    public static void openSummaryFrame(Activity activity) {
        activity.startActivity(frame(activity, InfoFragment.class));
    }

    public static void openCustomDateRange(FragmentActivity activity) {
        activity.startActivity(frame(activity, CustomDateRangeFragment.class));
    }

    public static void launchSettings(Activity activity) {
        activity.startActivity(new Intent(activity, SettingsActivity.class));
    }

    public static void openAbout(Activity activity) {
        activity.startActivity(new Intent(activity, AboutActivity.class));
    }

    public static void openFeedback(Activity activity, Uri screenshot) {
        activity.startActivity(new Intent(activity, FeedbackActivity.class).putExtra(KEY_SCREENSHOT, screenshot));
    }

    public static void openBackupRestore(Activity activity) {
        activity.startActivity(new Intent(activity, BackupRestoreActivity.class));
    }

    /**
     * The chooser is started from the fragment, so its result reaches the fragment's
     * onActivityResult with requestCode. The fragment must be attached, because getActivity
     * supplies the context.
     */
    public static void openCountryChooser(Fragment fragment, int requestCode) {
        fragment.startActivityForResult(new Intent(fragment.getActivity(), CountryChooser.class), requestCode);
    }

    public static void openTopContactGraph(Context context, PhoneFragment.TopContact contact) {
        context.startActivity(graph(context, SmsDetailFragment.class, contact));
    }

    public static void openContactGraphWithType(Context context, PhoneFragment.TopContact contact, ContactsType contactsType) {
        Intent intent = graph(context, PhoneDetailFragment.class, contact);
        Bundle bundle = new Bundle();
        // saveToBundle writes the contact type into this bundle. putExtras then merges it into the
        // intent alongside the graph extras.
        contactsType.saveToBundle(bundle);
        context.startActivity(intent.putExtras(bundle));
    }

    /** filterModels: the comparison applies the dashboard's carrier, package and period filter. */
    public static void openPlansComparison(Activity activity, boolean filterModels) {
        // The HSHLayout extra selects the auto-hiding toolbar layout.
        activity.startActivity(frame(activity, PlansComparisonFragment.class)
                .putExtra("HSHLayout", true)
                .putExtra("filter_models", filterModels));
    }

    public static void openPlanDetails(Fragment fragment, int requestCode, int billingPeriodIndex, String planName,
                                       boolean selected) {
        // Same as a visit with visitFromDashboard false.
        openPlanDetailsFromVisit(fragment, requestCode, billingPeriodIndex, planName, selected, false);
    }

    /** visitFromDashboard: opened from a dashboard card, which changes where back and "I am using" lead. */
    public static void openPlanDetailsFromVisit(Fragment fragment, int requestCode, int billingPeriodIndex,
                                                String planName, boolean selected, boolean visitFromDashboard) {
        // Extras are looked up by exact key, so billing_peroid_index and the other keys must stay
        // spelled as the receiving fragment reads them. The result returns to the fragment under
        // requestCode.
        fragment.startActivityForResult(frame(fragment.getActivity(), PlanDetailsFragment.class)
                .putExtra("billing_peroid_index", billingPeriodIndex)
                .putExtra("planName", planName)
                .putExtra("selected", selected)
                .putExtra("visit_from", visitFromDashboard), requestCode);
    }

    public static void openBillDetails(Activity activity, int billingPeriodIndex, String planName) {
        activity.startActivity(new Intent(activity, BillDetailsActivity.class)
                .putExtra(BillDetailsActivity.KEY_BILLING_PERIOD_INDEX, billingPeriodIndex)
                .putExtra(BillDetailsActivity.KEY_PLAN_NAME, planName));
    }

    /**
     * Opens the same SearchOffersActivity as openTariffHome.
     */
    public static void openSearchOffers(Activity activity) {
        openTariffHome(activity);
    }

    /** The offers home, reached from a plan's offers. */
    public static void openTariffHome(Context context) {
        context.startActivity(new Intent(context, SearchOffersActivity.class));
    }

    public static void openSubscribedOffers(Activity activity) {
        activity.startActivity(new Intent(activity, SubscribedOffersActivity.class));
    }

    /** From an activity, the detail's result (5, offer subscribed or not) comes back to it. */
    public static void openOfferDetail(Context context, SubscriptionFacet offer) {
        Bundle args = new Bundle();
        args.putParcelable(OfferDetailFragment.KEY_OFFER_MODEL, offer);
        // The offer is nested two levels deep: it sits in a Bundle under KEY_OFFER_MODEL, and that
        // Bundle sits in the intent under _data_.
        Intent intent = new Intent(context, OfferDetailActivity.class).putExtra("_data_", args);
        // Only an Activity context can start for a result. Any other context starts the detail
        // without one, so no subscription result comes back.
        if (context instanceof Activity) {
            ((Activity) context).startActivityForResult(intent, 5);
        } else {
            context.startActivity(intent);
        }
    }

    /** Opened from plans comparison, the screen's result (3) comes back to the comparison. */
    public static void openNoMobileData(Context context, String sourceScreen) {
        Intent intent = new Intent(context, NoMobileDataActivity.class).putExtra(KEY_SOURCE_SCREEN, sourceScreen);
        // Looks up the fragment currently in R.id.frame of the calling activity. A context that is
        // not a FragmentActivity, or an empty frame, gives null.
        Fragment frame = context instanceof FragmentActivity
                ? ((FragmentActivity) context).getSupportFragmentManager().findFragmentById(R.id.frame) : null;
        // Starting from that fragment routes the result to the comparison's own onActivityResult.
        // Every other caller gets no result.
        if (frame instanceof PlansComparisonFragment) {
            frame.startActivityForResult(intent, PlansComparisonFragment.KEY_REQUEST_MOBILE_DATA);
        } else {
            context.startActivity(intent);
        }
    }

    public static void launchEditTariff(Fragment fragment, long tariffId, int requestCode) {
        // The tariff id goes under EditTariffFragment.ID_KEY, and the result returns to the
        // fragment under requestCode.
        fragment.startActivityForResult(new Intent(fragment.getActivity(), EditTariffActivity.class)
                .putExtra(EditTariffFragment.ID_KEY, tariffId), requestCode);
    }

    public static void showDialog(FragmentManager fragmentManager, DialogFragment dialog) {
        // The dialog's class name is its tag, so findFragmentByTag with that name finds it again.
        // Two dialogs of one class shown together share a tag.
        dialog.show(fragmentManager, dialog.getClass().getName());
    }
}
