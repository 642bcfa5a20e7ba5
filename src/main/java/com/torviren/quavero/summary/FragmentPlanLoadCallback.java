/*
 * Receives progress from plan model loading and writes it straight into SummaryFragment's fields.
 * onInitialized sizes the plan list and progress bar, and onEntriesQueried clears counts and
 * plans. Each onModelLoaded adds one model until the loaded count reaches the total; the plans are
 * then filtered and sorted by amount, and the first one is bound to the suggested plan card.
 * onError zeroes the counts and shows an error message.
 */
package com.torviren.quavero.summary;

import com.torviren.quavero.R;
import com.torviren.quavero.tariff.ui.PlansComparisonAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.TreeSet;

class FragmentPlanLoadCallback implements ModelLoadingListener {

    private final SummaryFragment fragment;
    /**
     * True once every expected model has arrived and the card is bound; isReady reports it, while
     * reset, onError and onEntriesQueried clear it.
     */
    private boolean loading;

    FragmentPlanLoadCallback(SummaryFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean isReady() {
        return loading;
    }

    @Override
    public void reset() {
        loading = false;
    }

    @Override
    public void onError(Exception exception) {
        fragment.loadedPlansCount = 0;
        fragment.totalPlansCount = 0;
        loading = false;
        fragment.setupCard(fragment.suggestedPlanView);
        fragment.showMessage(fragment.suggestedPlanView, fragment.getString(R.string.label_plan_loading_error));
    }

    @Override
    public void onInitialized(int plansCount) {
        // onEntriesQueried calls plans.clear(), so plans must have been created here by an earlier
        // call with a non-zero count.
        if (fragment.getView() != null && fragment.getActivity() != null && plansCount != 0) {
            fragment.carrierNames = new TreeSet<>();
            fragment.packageNames = new TreeSet<>();
            fragment.totalPlansCount = plansCount;
            fragment.plans = new ArrayList<>(plansCount);
            fragment.suggestedProgressBar.setProgress(0);
            try {
                fragment.suggestedProgressBar.setMax(plansCount);
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    public void onEntriesQueried(boolean hasEntries) {
        if (fragment.getView() != null && fragment.getActivity() != null) {
            loading = false;
            fragment.setupCard(fragment.suggestedPlanView);
            fragment.loadedPlansCount = 0;
            fragment.plans.clear();
            fragment.hasEntries = hasEntries;
            fragment.suggestedProgressBar.setProgress(0);
            if (!hasEntries) {
                fragment.showMessage(fragment.suggestedPlanView, fragment.getString(R.string.label_not_enough_data));
            }
        }
    }

    @Override
    public void onModelLoaded(PlansComparisonAdapter.Model tariffModel) {
        if (fragment.getView() != null && fragment.getActivity() != null && fragment.hasEntries) {
            fragment.loadedPlansCount++;
            if (fragment.loadedPlansCount <= fragment.totalPlansCount) {
                // Models past the total are counted but not stored; insertion order does not
                // matter since the list is sorted once complete. E.g. with a total of 3, the third
                // call sets progress to 3 and triggers binding.
                fragment.plans.add(0, tariffModel);
                fragment.suggestedProgressBar.setProgress(fragment.loadedPlansCount);
                fragment.carrierNames.add(tariffModel.carrierName);
                fragment.packageNames.add(tariffModel.packageType);
            }
            if (fragment.loadedPlansCount >= fragment.totalPlansCount) {
                loading = true;
                fragment.filterPlans(fragment.plans);
                Collections.sort(fragment.plans, PlansComparisonAdapter.Model.AMOUNT_COMPARATOR);
                PlansComparisonAdapter.Model first = fragment.plans.get(0);
                fragment.bindPlanCard(first, fragment.suggestedPlanView);
            }
        }
    }
}
