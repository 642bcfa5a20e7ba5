/*
 * Shows the bill for one plan and billing period as an expandable list, with a total in a header
 * and a menu to switch how entries are grouped. onCreate reads the plan and period from the
 * activity's intent, onViewCreated asks TariffData to load the model with this fragment as
 * listener, and the listener callbacks switch between the progress, list and empty views. The
 * loaded model supplies a SparseArray of groupings looked up by the checked menu item's id. The
 * list is only built once the options menu exists, because onModelLoaded just enables the menu and
 * onCreateOptionsMenu or a menu selection creates the adapter. The chosen grouping id survives
 * recreation through the saved state.
 */
package com.torviren.quavero.tariff.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torviren.quavero.R;
import com.torviren.quavero.analytics.AnalyticsTracker;
import com.torviren.quavero.tariff.TariffData;
import com.torviren.quavero.util.FontUtils;
import com.diegocarloslima.fgelv.lib.FloatingGroupExpandableListView;
import com.diegocarloslima.fgelv.lib.WrapperExpandableListAdapter;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

public class BillDetailsFragment extends Fragment implements TariffData.OnModelsLoadListener {

    private static final String KEY_GROUPING_SELECTION_ID = "groupingSelectionId";
    /**
     * Same two-decimal US format as the adapter's, used here for the header total.
     */
    private static final NumberFormat CURRENCY_FORMAT = NumberFormat.getNumberInstance(Locale.US);

    static {
        ((DecimalFormat) CURRENCY_FORMAT).applyPattern("#.##");
    }

    /**
     * Menu item id of the chosen grouping; -1 means none chosen yet, so onCreateOptionsMenu falls
     * back to the item checked in the menu resource.
     */
    private int groupingSelectionId = -1;
    /**
     * Defaults to -1 when the intent carries no billing period extra.
     */
    private int billingPeriodIndex = -1;
    private String planName;
    private SparseArray<PlansComparisonAdapter.Model.BillDetailsGroup[]> billDetailsGrouping;
    private String currency;
    private TextView totalTextView;

    private FloatingGroupExpandableListView listView;
    private View progressContainer;
    private View listContainer;
    private TextView noBillDetailsView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getActivity().getIntent();
        // Both extras come from the hosting activity's intent rather than fragment arguments.
        billingPeriodIndex = intent.getIntExtra(BillDetailsActivity.KEY_BILLING_PERIOD_INDEX, -1);
        planName = intent.getStringExtra(BillDetailsActivity.KEY_PLAN_NAME);
        if (savedInstanceState != null) {
            // A restored id makes onCreateOptionsMenu re-check that item instead of taking the
            // default.
            groupingSelectionId = savedInstanceState.getInt(KEY_GROUPING_SELECTION_ID);
        }
        AnalyticsTracker.logEvent(getActivity(), getString(R.string.screen_bill_detials));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_bill_details, container, false);

        progressContainer = view.findViewById(R.id.progressContainer);
        listContainer = view.findViewById(R.id.listContainer);

        listView = (FloatingGroupExpandableListView) listContainer.findViewById(R.id.expandableList);
        listView.setDrawSelectorOnTop(true);

        // The header holds the total and is added as non-selectable, so it never takes the list
        // selector.
        View header = inflater.inflate(R.layout.list_bill_details_header, listView, false);
        totalTextView = (TextView) header.findViewById(R.id.value);
        noBillDetailsView = (TextView) view.findViewById(R.id.no_bill_detials);

        listView.addHeaderView(header, null, false);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Without a plan name nothing is requested, so none of the listener callbacks run.
        if (planName != null) {
            boolean forceLoad = false;
            // Removing first keeps this fragment from being registered twice when the view is
            // recreated.
            TariffData.removeModelsListener(planName, this);
            // 100 marks the subscribed plan's bill
            if (billingPeriodIndex != TariffData.SUBSCRIBED_CURRENT_BILL_ID) {
                TariffData.loadModels(getActivity(), billingPeriodIndex, planName, this);
            } else {
                // forceLoad is false, so the subscribed bill is loaded without forcing a reload.
                TariffData.loadSubscribedBillModel(getActivity(), this, forceLoad);
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregisters before dropping the view references, so later callbacks don't reach views
        // that are gone.
        TariffData.removeModelsListener(planName, this);
        billDetailsGrouping = null;
        currency = null;
        progressContainer = null;
        listContainer = null;
        listView = null;
        totalTextView = null;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_bill_details, menu);
        SubMenu groupingMenu = menu.findItem(R.id.menu_grouping_selection).getSubMenu();
        // The list is first shown from here. onModelLoaded only enables the menu, and menu
        // creation then picks the checked grouping and sets the adapter. With an id already
        // restored, the check mark is updated and the list is shown the same way.
        if (groupingSelectionId < 0) {
            int numMenuItems = groupingMenu.size();
            for (int i = 0; i < numMenuItems; i++) {
                MenuItem item = groupingMenu.getItem(i);
                if (item.isChecked()) {
                    groupingSelectionId = item.getItemId();
                    showGrouping();
                    break;
                }
            }
        } else {
            MenuItem menuItem = groupingMenu.findItem(groupingSelectionId);
            menuItem.setChecked(true);
            showGrouping();
        }
        // Applied after the check state is settled so every grouping item gets the custom font.
        FontUtils.applyFont(groupingMenu, getActivity(), "GOTHIC.ttf");
    }

    /** Shows the chosen grouping's list, or the empty view when there are no bill details. */
    private void showGrouping() {
        // A null grouping means the model had no bill details; an empty one means no groupings
        // exist; both show the empty view.
        if (billDetailsGrouping == null || billDetailsGrouping.size() == 0) {
            progressContainer.setVisibility(View.GONE);
            noBillDetailsView.setVisibility(View.VISIBLE);
        } else {
            progressContainer.setVisibility(View.GONE);
            listContainer.setVisibility(View.VISIBLE);
            // The adapter gets the groups for the current menu id and is wrapped for the floating
            // group headers.
            WrapperExpandableListAdapter adapter = new WrapperExpandableListAdapter(new BillDetailsAdapter(getActivity(), billDetailsGrouping.get(groupingSelectionId), currency));
            listView.setAdapter(adapter);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        // Only items in the grouping menu group are handled; others return false so the host can
        // process them.
        switch (item.getGroupId()) {
            case R.id.group_grouping_selection:
                item.setChecked(true);
                // The id is stored even before data arrives, so it is saved and used once the list
                // is built.
                groupingSelectionId = item.getItemId();
                if (billDetailsGrouping != null && billDetailsGrouping.size() != 0) {
                    progressContainer.setVisibility(View.GONE);
                    listContainer.setVisibility(View.VISIBLE);
                    WrapperExpandableListAdapter expandableList = new WrapperExpandableListAdapter(new BillDetailsAdapter(getActivity(), billDetailsGrouping.get(groupingSelectionId), currency));
                    listView.setAdapter(expandableList);
                }
                result = true;
                break;
        }
        return result;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Restored in onCreate, which sends onCreateOptionsMenu down its restored-id branch.
        outState.putInt(KEY_GROUPING_SELECTION_ID, groupingSelectionId);
    }

    @Override
    public void onInitialized(int billingPeroidIndex) {
        // A new load resets to the loading state: old data dropped, progress shown, list and empty
        // views hidden.
        billDetailsGrouping = null;
        progressContainer.setVisibility(View.VISIBLE);
        noBillDetailsView.setVisibility(View.GONE);
        listContainer.setVisibility(View.GONE);
        listView.setAdapter((WrapperExpandableListAdapter) null);
    }

    @Override
    public void onModelLoaded(PlansComparisonAdapter.Model plansComparisonModel) {
        // When the model has no bill details, nothing changes and the menu stays disabled.
        if (plansComparisonModel.billDetails != null) {
            billDetailsGrouping = plansComparisonModel.billDetails;
            currency = plansComparisonModel.currency;
            float total = 0;
            // The header total is the sum of the model's detail values, e.g. 10.5 and 4.25 give
            // "14.75" followed by the currency.
            for (PlansComparisonAdapter.Model.BillDetailItem planComparisonDetails : plansComparisonModel.details) {
                total += planComparisonDetails.value;
            }
            totalTextView.setText(String.format("%s %s", CURRENCY_FORMAT.format(total), currency));
            // Enabling the menu leads to onCreateOptionsMenu, which builds the list.
            setHasOptionsMenu(true);
        }
    }

    @Override
    public void onError(Exception e) {
        // A failed load ends the progress state and shows the empty view.
        progressContainer.setVisibility(View.GONE);
        noBillDetailsView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onEntriesQueried(boolean isOutOfDate) {
    }
}
