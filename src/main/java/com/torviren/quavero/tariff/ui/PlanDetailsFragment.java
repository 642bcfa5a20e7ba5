/*
 * Shows the details of one tariff plan and draws them only after a plan model arrives through the
 * TariffData listener callbacks. onCreate reads the plan name, billing period index and selection
 * flags from the launching intent. onViewCreated then takes one of two paths: it adds a toolbar
 * spinner whose selection calls TariffData.loadModels, or, for the subscribed current bill, it
 * loads that bill model directly. Each new model passed to onModelLoaded replaces the loading
 * spinner in mRoot with views built by createView, and onInitialized puts the spinner back. The
 * report button draws the tariff cards into a bitmap, and a loader prepares it in the background
 * for a share intent.
 */
package com.torviren.quavero.tariff.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.torviren.quavero.BaseActivity;
import com.torviren.quavero.DataRange;
import com.torviren.quavero.FrameActivity;
import com.torviren.quavero.ProgressDialogFragment;
import com.torviren.quavero.R;
import com.torviren.quavero.SummaryActivity;
import com.torviren.quavero.analytics.AnalyticsTracker;
import com.torviren.quavero.analytics.StatsCategory;
import com.torviren.quavero.database.ResultLoader;
import com.torviren.quavero.share.SharingUtils;
import com.torviren.quavero.tariff.SubscriptionCode;
import com.torviren.quavero.tariff.SuggestedFnfFragment;
import com.torviren.quavero.tariff.TariffData;
import com.torviren.quavero.tariff.WeeklyBillsMonitor;
import com.torviren.quavero.tariff.plans.SubscriptionFacet;
import com.torviren.quavero.tariff.subscription.SubscribedOfferDetail;
import com.torviren.quavero.tariff.subscription.SubscriptionUtils;
import com.torviren.quavero.util.CarrierResources;
import com.torviren.quavero.util.IntentLauncher;
import com.torviren.quavero.util.MiscUtils;
import com.torviren.quavero.util.SubscribePrompt;
import com.torviren.quavero.util.TypefaceCache;
import com.torviren.quavero.widget.HidableSpinner;
import com.google.gson.Gson;

import java.io.IOException;
import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.NoSuchElementException;

/**
 * Acts as the report loader's callback, as the billing-period spinner's selection listener and as
 * the TariffData model listener, so all three paths end up in this fragment.
 */
public class PlanDetailsFragment extends Fragment implements LoaderManager.LoaderCallbacks<SharingUtils.Shareable>, AdapterView.OnItemSelectedListener, TariffData.OnModelsLoadListener {

    private static final String KEY_CARRIER_NAME = "carrierName";
    /**
     * Stays -1 until onCreate reads the intent. Comparing it with SUBSCRIBED_CURRENT_BILL_ID
     * decides between spinner mode and subscribed-bill mode throughout the class.
     */
    int mBillingPeriodIndex = -1;
    /**
     * Created only in spinner mode and null otherwise, which the bill-details click handler
     * checks.
     */
    HidableSpinner mSpinner;
    private String mCarrierName;
    /**
     * Host whose children switch between the loading spinner and the plan view. It is nulled in
     * onDestroyView, so a model that arrives without a view is only stored.
     */
    private ViewGroup mRoot;
    String mPlanName;
    /**
     * Null until the first onModelLoaded, and reset to null by onInitialized when a new load
     * begins.
     */
    PlansComparisonAdapter.Model mPlan;
    /**
     * Holds the tariff cards. Its current size and drawing become the report bitmap.
     */
    private ViewGroup mSnapshotContainer;
    private static final int BILLING_PERIOD_DEFAULT_SELECTION = 0;
    /**
     * Selection state at launch, compared with the checkbox to choose the activity result.
     */
    boolean mWasSelected;
    private static final String FEEDBACK_EMAIL = "feedback@app.example";
    /**
     * Current selection, kept across recreation through the saved "selected" value.
     */
    boolean mIsSelected;
    /**
     * Comes from the "visit_from" extra and changes how back and up navigation leave this screen.
     */
    boolean visitedFromDash;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getActivity().getIntent();
        mBillingPeriodIndex = intent.getIntExtra("billing_peroid_index", -1);
        mPlanName = intent.getStringExtra("planName");
        mWasSelected = intent.getBooleanExtra("selected", false);
        // The first creation follows the intent. Later, the saved value wins, so a toggle made
        // before recreation is kept.
        mIsSelected = savedInstanceState == null ? mWasSelected : savedInstanceState.getBoolean("selected");
        visitedFromDash = intent.getBooleanExtra("visit_from", false);
        // Retained, so fields such as mPlan survive a configuration change and onCreateView can
        // draw the plan at once.
        setRetainInstance(true);
        AnalyticsTracker.logEvent(getActivity(), getString(R.string.screen_plan_detials));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRoot = new FrameLayout(inflater.getContext());
        // Without a model, a spinner is shown until onModelLoaded swaps in the real view.
        if (mPlan == null) {
            inflater.inflate(R.layout.loading_spinner, mRoot);
        } else {
            mRoot.addView(createView(inflater, mRoot));
        }
        return mRoot;
    }

    @SuppressLint("CommitPrefEdits")
    private View createView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.fragment_tariff_plan_details, container, false);
        view.findViewById(R.id.offers).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Goes back to the tariff home and closes this screen.
                IntentLauncher.openTariffHome(getContext());
                getActivity().finish();
            }
        });
        TextView title = (TextView) view.findViewById(R.id.title_package);
        ImageView icon = (ImageView) view.findViewById(R.id.icon);
        CheckBox checkBox = (CheckBox) view.findViewById(R.id.selectButton);
        checkBox.setTypeface(TypefaceCache.getTypeface(getActivity(), "Roboto-Light.ttf"));
        View indicator = view.findViewById(R.id.packageTypeIndicator);
        // Stays 0, which is transparent, unless the package type matches prepaid or postpaid,
        // ignoring case.
        int indicatorColor = 0;
        if ("prepaid".equalsIgnoreCase(mPlan.packageType)) {
            indicatorColor = getResources().getColor(R.color.prepaid_color);
        } else if ("postpaid".equalsIgnoreCase(mPlan.packageType)) {
            indicatorColor = getResources().getColor(R.color.postpaid_color);
        }
        indicator.setBackgroundColor(indicatorColor);
        final TextView subtitle = (TextView) view.findViewById(R.id.sub_title1);
        final String[] titles = mPlan.titles;
        int titleLength = titles.length;
        final List<SubscriptionCode> subscriptionCodeList = mPlan.subscriptionCodeList;
        // titles[0] becomes the main title, and the other titles are joined by newlines with none
        // at the end. For example, {A, B, C} gives title A and subtitle "B\nC". A single title
        // hides the subtitle.
        if (titleLength > 1) {
            for (int i = 1; i < titleLength; i++) {
                if (i + 1 < titleLength) subtitle.append(titles[i] + '\n');
                else subtitle.append(titles[i]);
            }
        } else subtitle.setVisibility(View.GONE);
        title.setText(titles[0]);

        int iconResource = CarrierResources.getCarrierIcon(mPlan.carrierName);
        // A resource id of 0 or less counts as no icon, and any earlier drawable is cleared.
        if (iconResource > 0) icon.setImageResource(iconResource);
        else icon.setImageDrawable(null);

        // Set before the listener is attached, so restoring the state does not write preferences
        // or change alarms.
        checkBox.setChecked(mIsSelected);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            @TargetApi(9)
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Activity activity = getActivity();
                // Checking stores the first title, all titles as JSON, the carrier and the package
                // type. Unchecking writes null for each of these keys.
                SharedPreferences.Editor editor = TariffData.getPreferences(activity).edit()
                        .putString("selectedPlanName", isChecked ? titles[0] : null)
                        .putString("suggested_offers_name", isChecked ? new Gson().toJson(titles) : null)
                        .putString("selected_plan_carrier", isChecked ? mPlan.carrierName : null)
                        .putString("selected_package_type", isChecked ? mPlan.packageType : null);

                // Any toggle, on or off, discards the saved subscribed-offer list.
                SubscriptionUtils.clearList();
                SubscriptionUtils.saveSubscribedOfferList(getActivity());

                // The weekly alarm follows the checkbox, while a pending notification is cancelled
                // in both cases.
                if (isChecked) WeeklyBillsMonitor.setAlarm(getActivity().getApplicationContext());
                else WeeklyBillsMonitor.cancelAlarm(getActivity().getApplicationContext());
                WeeklyBillsMonitor.cancelNotification(getActivity().getApplicationContext());
                TariffData.reloadCurrentBillTaskOrRemove(getActivity().getApplicationContext(), isChecked);

                // SharedPreferences.Editor.apply exists only from API 9, so older devices commit
                // synchronously.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) editor.commit();
                else editor.apply();

                // The result is OK only when the final state differs from the launch state. For
                // example, launched selected, then unchecked, gives OK, and checking again gives
                // CANCELED.
                activity.setResult(isChecked == mWasSelected ? Activity.RESULT_CANCELED : Activity.RESULT_OK);
                mIsSelected = isChecked;
                AnalyticsTracker.logEventWithCategory(getActivity(), getString(R.string.screen_plan_detials), StatsCategory.Packages.getLabel(), getString(R.string.action_i_am_using_Package_plan));
            }
        });


        // snapshot view container
        mSnapshotContainer = (ViewGroup) view.findViewById(R.id.snapshotContainer);

        ViewGroup billContainer = (ViewGroup) view.findViewById(R.id.billDetail);
        // Adds one row per bill item, each followed by a separator, and sums the numeric value
        // while displayValue is shown.
        if (mPlan.details != null && mPlan.details.length > 0) {
            float total = 0;
            for (PlansComparisonAdapter.Model.BillDetailItem detailItem : mPlan.details) {
                View vi = inflater.inflate(R.layout.row_tariff_plan_details_bill, billContainer, false);
                ((TextView) vi.findViewById(R.id.item)).setText(detailItem.item);
                ((TextView) vi.findViewById(R.id.value)).setText(detailItem.displayValue);
                billContainer.addView(vi);
                inflater.inflate(R.layout.row_tariff_plan_details_bill_separator, billContainer);
                total += detailItem.value;
            }

            View vi = inflater.inflate(R.layout.row_tariff_plan_details_bill_total, billContainer, false);
            ((TextView) vi.findViewById(R.id.value)).setText(String.format(Locale.US, "%.2f", total));
            billContainer.addView(vi);
        }

        // Adds one card per tariffDetail entry, with card i titled titles[i], so titles must be at
        // least as long as tariffDetail.
        if (mPlan.tariffDetail != null && mPlan.tariffDetail.size() > 0) {
            for (int i = 0; i < mPlan.tariffDetail.size(); i++) {
                final int position = i;
                // Read once when the card is built and captured by the listeners, so a plan
                // selected later is seen only after the view is rebuilt.
                final String selectedPlan = TariffData.getPreferences(getActivity())
                        .getString("selectedPlanName", null);
                final PlansComparisonAdapter.Model.TariffDetailItem[] tariffDetailItems = mPlan.tariffDetail.get(i);
                final String cardTitle = titles[i];
                View cardView = inflater.inflate(R.layout.card_view, mSnapshotContainer, false);
                ((TextView) cardView.findViewById(R.id.tariff_name)).setText(cardTitle);
                final TextView tariffTypeTextView = (TextView) cardView.findViewById(R.id.tariff_type_details);
                final TextView viewSubscribeTextView = (TextView) cardView.findViewById(R.id.view_subscribe);
                final CheckBox checkBoxSubscribeCard = (CheckBox) cardView.findViewById(R.id.selectButton);
                final TextView usingOffer = (TextView) cardView.findViewById(R.id.text_using_this_offer);

                // Subscribe controls apply only to the subscribed current bill; elsewhere they are
                // INVISIBLE but keep their space. Offers already subscribed start checked and show
                // Unsubscribe, set before the listener exists so nothing fires.
                if (mBillingPeriodIndex != TariffData.SUBSCRIBED_CURRENT_BILL_ID) {
                    checkBoxSubscribeCard.setVisibility(View.INVISIBLE);
                    usingOffer.setVisibility(View.INVISIBLE);
                } else if (SubscriptionUtils.isAlreadySubscribe(cardTitle, getActivity())) {
                    checkBoxSubscribeCard.setChecked(true);
                    viewSubscribeTextView.setText(R.string.label_Unsubscribe);
                }


                // Hide the subscribe items
                if (i == 0 || !mPlanName.equalsIgnoreCase(selectedPlan)) {
                    if (i == 0) tariffTypeTextView.setText("Package Details");
                    viewSubscribeTextView.setVisibility(View.GONE);
                    checkBoxSubscribeCard.setVisibility(View.GONE);
                    usingOffer.setVisibility(View.GONE);
                }

                checkBoxSubscribeCard.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // With no selected plan, the user is prompted and the checkbox is turned
                        // back off.
                        if (TextUtils.isEmpty(selectedPlan)) {
                            SubscribePrompt.show(getActivity());
                            buttonView.setChecked(false);
                        } else {
                            if (isChecked) {
                                SubscriptionUtils.addOffer(new SubscribedOfferDetail(cardTitle, "active"), getActivity());
                                viewSubscribeTextView.setText(R.string.label_Unsubscribe);
                            } else {
                                SubscriptionUtils.deleteOffer(cardTitle, getActivity());
                                viewSubscribeTextView.setText("Subscribe");
                            }
                            Toast.makeText(getActivity(), R.string.msg_affect_current_bill, Toast.LENGTH_SHORT).show();
                            // Drops the listener registered under the plan name and reloads the
                            // subscribed bill, which returns to this fragment through
                            // onModelLoaded.
                            TariffData.removeModelsListener(mPlanName, PlanDetailsFragment.this);
                            TariffData.loadSubscribedBillModelSafely(getActivity(), PlanDetailsFragment.this, true);
                        }

                    }
                });

                viewSubscribeTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Card i uses subscription code i-1 because card 0 has no code. For
                        // example, card 2 uses subscriptionCodeList.get(1). The label is GONE on
                        // card 0, so it cannot be clicked there.
                        SubscriptionFacet subscriptionFacet = new SubscriptionFacet(cardTitle, null, 0, tariffDetailItems, null, null, subscriptionCodeList.get(position - 1), null);
                        TextView textView = (TextView) v;
                        // Compares against the literal "Subscribe". Any other label, including the
                        // Unsubscribe string resource, takes the unsubscribe branch.
                        if (textView.getText().equals("Subscribe"))
                            IntentLauncher.openOfferDetail(getActivity(), subscriptionFacet);
                        else {
                            SubscriptionUtils.unSubscribeOffer(subscriptionFacet, getActivity());
                            // The bill model is reloaded here only when canUnSubscribe() returns
                            // false.
                            if (!subscriptionFacet.subscriptionCode.canUnSubscribe()) {
                                TariffData.removeModelsListener(mPlanName, PlanDetailsFragment.this);
                                TariffData.loadSubscribedBillModelSafely(getActivity(), PlanDetailsFragment.this, true);
                            }
                        }
                    }
                });
                // The card view itself holds the rows, with separators between rows but not after
                // the last one.
                ViewGroup itemContainer = (ViewGroup) cardView;
                for (int j = 0; j < tariffDetailItems.length; j++) {
                    PlansComparisonAdapter.Model.TariffDetailItem detailItem = tariffDetailItems[j];
                    View rowView = inflater.inflate(R.layout.row_tariff_plan_details, itemContainer, false);
                    ((TextView) rowView.findViewById(R.id.item)).setText(detailItem.item);
                    ((TextView) rowView.findViewById(R.id.value)).setText(detailItem.value);
                    itemContainer.addView(rowView);
                    if (j < tariffDetailItems.length - 1)
                        inflater.inflate(R.layout.row_tariff_plan_details_bill_separator, itemContainer);
                }
                mSnapshotContainer.addView(cardView);
            }
        }


        // plan report
        view.findViewById(R.id.report).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ProgressDialogFragment.show(getActivity(), "Please wait.", "Generating report");
                // Uses loader id 0, so onCreateLoader captures the snapshot. The loader is
                // destroyed in onLoadFinished, so the next tap takes a fresh one.
                getLoaderManager().initLoader(0, null, PlanDetailsFragment.this);
            }
        });

        // fnf card action
        if (mPlan.fnfNumbers != null && mPlan.fnfNumbers.size() != 0) {
            view.findViewById(R.id.fnf_clickable_view).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), FrameActivity.class);
                    // The cast assumes fnfNumbers is an ArrayList; any other List type fails here
                    // when tapped.
                    ArrayList<String> numbers = (ArrayList<String>) mPlan.fnfNumbers;
                    intent.putExtra("class_key", SuggestedFnfFragment.class.getName());
                    intent.putExtra("com.torviren.quavero.KEY_SUGGESTED_NUMBERS", numbers);
                    startActivity(intent);
                }
            });
        } else {
            view.findViewById(R.id.fnf_view).setVisibility(View.GONE);
        }

        View details = view.findViewById(R.id.view_details);
        // The link is hidden only for a non-null empty list, so a null billDetails still shows it.
        if (mPlan.billDetails != null && mPlan.billDetails.size() == 0) {
            details.setVisibility(View.GONE);
        } else {
            details.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the bill details for the period now selected in the spinner, or for
                    // the intent's index when there is no spinner.
                    IntentLauncher.openBillDetails(getActivity(), mSpinner == null ? mBillingPeriodIndex : mSpinner.getSelectedItemPosition(), mPlanName);
                }
            });
        }
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        Toolbar toolbar = ((BaseActivity) getActivity()).getActionBarToolbar();
        // Spinner mode adds a disabled date-range spinner to the toolbar. Setting the selection
        // triggers onItemSelected, which starts the first load.
        if (mBillingPeriodIndex != TariffData.SUBSCRIBED_CURRENT_BILL_ID) {
            View spinnerView = LayoutInflater.from(getActivity()).inflate(R.layout.actionbar_spinner_bill, toolbar, false);
            toolbar.addView(spinnerView, new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            mSpinner = (HidableSpinner) spinnerView.findViewById(R.id.actionbar_spinner);
            mSpinner.setAdapter(new PlansComparisonFragment.DateRangeAdapter(activity, true));
            mSpinner.setEnabled(false);
            mSpinner.setOnItemSelectedListener(this);
            mSpinner.setSelection(mBillingPeriodIndex);
        } else {
            // Subscribed-bill mode loads that model directly and titles the screen with the
            // billing cycle start: ordinal day plus short US month name, such as "Bill since
            // <ordinal> Mar".
            TariffData.loadSubscribedBillModel(getActivity(), this, false);
            DateFormatSymbols dfs = new DateFormatSymbols(Locale.US);
            String[] months = dfs.getShortMonths();

            Calendar calendar = DataRange.getBillingCycleCalendar(getActivity().getApplicationContext());
            String ordinal = MiscUtils.ordinalSuffix(calendar.get(Calendar.DATE));
            String month = months[calendar.get(Calendar.MONTH)];
            String title = "Bill " + String.format(Locale.US, "since %s %s", ordinal, month);
            getActivity().setTitle(title);
        }

        // The root view must be focusable in touch mode to receive the back key through its key
        // listener.
        getView().setFocusableInTouchMode(true);
        getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                // Acts on key-up only. From the dashboard in subscribed-bill mode, back opens
                // SummaryActivity instead of the previous screen and consumes the event.
                if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_UP) && visitedFromDash && mBillingPeriodIndex == TariffData.SUBSCRIBED_CURRENT_BILL_ID) {

                    getActivity().finish();
                    Intent intent = new Intent(getActivity(), SummaryActivity.class);
                    getActivity().startActivity(intent);
                    return true;
                }
                return false;
            }

        });

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // From the dashboard in spinner mode, up also opens the plans comparison. The
                // activity finishes in every case.
                if (visitedFromDash && mBillingPeriodIndex != TariffData.SUBSCRIBED_CURRENT_BILL_ID) {
                    getActivity().finish();
                    IntentLauncher.openPlansComparison(getActivity(), false);
                }
                getActivity().finish();
            }
        });


    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The carrier name is restored before the title is set. setActionbarTitle touches only
        // spinner mode, because subscribed-bill mode sets its own title.
        if (savedInstanceState != null) {
            mCarrierName = savedInstanceState.getString(KEY_CARRIER_NAME);
        }
        setActionbarTitle();
    }

    private void setActionbarTitle() {
        // Needs a carrier name, known only after a model loads or state is restored.
        if (mCarrierName != null && mBillingPeriodIndex != TariffData.SUBSCRIBED_CURRENT_BILL_ID) {
            getActivity().setTitle(mCarrierName);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(KEY_CARRIER_NAME, mCarrierName);
        // Lets onCreate restore the user's toggle over the intent's value.
        outState.putBoolean("selected", mIsSelected);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping the view references makes later model callbacks only store the model.
        mSnapshotContainer = null;
        mRoot = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Removal throws NoSuchElementException when no listener is registered, which is
            // ignored here.
            TariffData.removeModelsListener(mPlanName, this);
        } catch (NoSuchElementException ignore) {
        }
    }

    @Override
    public void onInitialized(int position) {
        mPlan = null;
        if (mRoot != null) {
            // reset UI
            mRoot.removeAllViews();
            LayoutInflater.from(getActivity()).inflate(R.layout.loading_spinner, mRoot);
        }
    }

    @Override
    public void onEntriesQueried(boolean hasEntries) {

    }

    @Override
    public void onModelLoaded(PlansComparisonAdapter.Model model) {
        // An identity check skips rebuilding for the same model object. Without a view, the model
        // waits for the next onCreateView.
        if (model != mPlan) {
            mPlan = model;
            mCarrierName = model.carrierName;

            if (mRoot != null) {
                setActionbarTitle();
                mRoot.removeAllViews();
                mRoot.addView(createView(LayoutInflater.from(getActivity()), mRoot));
            }
        }
    }

    @Override
    public void onError(Exception pE) {

    }

    @Override
    public Loader<SharingUtils.Shareable> onCreateLoader(int id, Bundle args) {
        // Captures the card container at its current laid-out size. Bitmap.createBitmap throws if
        // the width or height is zero.
        Bitmap bitmap = Bitmap.createBitmap(mSnapshotContainer.getWidth(), mSnapshotContainer.getHeight(), Bitmap.Config.ARGB_8888);
        mSnapshotContainer.draw(new Canvas(bitmap));

        // Text part of the report: separator line, main title, package type, optional subtitle,
        // blank line, then the bill items.
        StringBuilder message = new StringBuilder();
        message.append("- - - - - - -\n");
        message.append(mPlan.titles[0] + '\n');
        message.append(mPlan.packageType + '\n');
        if (!TextUtils.isEmpty(mPlan.subtitle)) {
            message.append(mPlan.subtitle + '\n');
        }
        message.append('\n');
        if (mPlan.details != null && mPlan.details.length > 0) {
            // The item text depends on BillDetailItem's toString.
            message.append(Arrays.asList(mPlan.details).toString());
        }

        SharingUtils.Shareable shareable = new SharingUtils.Shareable(bitmap, null, message.toString());
        // File preparation runs off the main thread inside the loader.
        return new ReportLoader(getActivity(), shareable);
    }

    @Override
    public void onLoadFinished(Loader<SharingUtils.Shareable> loader, SharingUtils.Shareable data) {
        // Closes the progress dialog opened by the report button, then sends an image share
        // addressed to the feedback mailbox, with the plan title appended to the subject.
        ProgressDialogFragment.dismiss(getActivity());

        Intent intent = data.buildShareIntent(getActivity());
        intent.setType("application/image");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{FEEDBACK_EMAIL});
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.label_package_plan_bill_bug_report) + mPlan.titles[0]);
        startActivity(intent);

        // Destroying loader 0 lets the next report build a new loader and a new snapshot.
        getLoaderManager().destroyLoader(0);
    }

    @Override
    public void onLoaderReset(Loader<SharingUtils.Shareable> loader) {

    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Switching period moves the listener from the old load to a new one for the chosen
        // position. Nothing happens while the plan name is unknown.
        if (mPlanName != null) {
            TariffData.removeModelsListener(mPlanName, this);
            TariffData.loadModels(getActivity(), position, mPlanName, this);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 5 with RESULT_OK reloads the subscribed bill. In subscribed-bill mode this
        // fragment re-registers to receive it; otherwise the reload runs with no listener.
        switch (requestCode) {
            case 5:
                if (resultCode == Activity.RESULT_OK && mBillingPeriodIndex == TariffData.SUBSCRIBED_CURRENT_BILL_ID) {
                    TariffData.removeModelsListener(this);
                    TariffData.loadSubscribedBillModelSafely(getActivity(), this, true);
                } else if (resultCode == Activity.RESULT_OK)
                    TariffData.loadSubscribedBillModelSafely(getActivity(), null, true);
                break;

        }
    }


    /**
     * Background loader that readies the report's shareable content.
     */
    static class ReportLoader extends ResultLoader<SharingUtils.Shareable> {
        private final SharingUtils.Shareable shareable;

        public ReportLoader(Context context, SharingUtils.Shareable shareable) {
            super(context);
            this.shareable = shareable;
        }

        @Override
        public SharingUtils.Shareable loadInBackground() {
            // An IOException is only logged, and the shareable is still returned and shared.
            try {
                shareable.prepareUri(getContext());
            } catch (IOException e) {
                e.printStackTrace();
            }
            return shareable;
        }
    }
}
