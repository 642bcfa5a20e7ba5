/*
 * Receives plan-model loading callbacks for the fragment and fills in the selected plan card.
 * onInitialized sizes the model list and the progress bar, and onEntriesQueried resets the
 * counters and the card. Each onModelLoaded prepends a model and advances the progress until
 * loadedCount reaches modelCount; then the models are sorted by amount and the first is bound to
 * the card. Every callback except onError returns early when the fragment has no view or activity.
 * The loaded flag reports readiness and is cleared on reset, on error and on each new query.
 */
package com.torviren.quavero.summary;

import android.util.Log;

import com.torviren.quavero.R;
import com.torviren.quavero.tariff.TariffData;
import com.torviren.quavero.tariff.ui.PlansComparisonAdapter;

import java.util.ArrayList;
import java.util.Collections;

class SummaryLoadListener implements ModelLoadingListener {

    final SummaryFragment fragment;

    SummaryLoadListener(SummaryFragment fragment) {
        this.fragment = fragment;
    }

    private boolean loaded;

    @Override
    public boolean isReady() {
        return loaded;
    }

    @Override
    public void reset() {
        loaded = false;
    }

    @Override
    public void onError(Exception e) {
        fragment.loadedCount = 0;
        fragment.modelCount = 0;
        loaded = false;
        fragment.setupCard(fragment.selectedPlanView);
        fragment.showMessage(fragment.selectedPlanView, fragment.getString(R.string.label_plan_loading_error));
    }

    @Override
    public void onInitialized(int modelCount) {

        if (fragment.getView() == null || fragment.getActivity() == null) {
            return;
        }
        // A zero count leaves modelCount, the list and the progress bar untouched.
        if (modelCount == 0) {
            return;
        }
        fragment.modelCount = modelCount;
        fragment.models = new ArrayList(modelCount);
        fragment.selectedProgressBar.setProgress(0);
        // Any failure from setMax is only logged, so loading continues.
        try {
            fragment.selectedProgressBar.setMax(modelCount);
        } catch (Exception ee) {
            Log.d(SummaryFragment.class.getSimpleName(), ee.getMessage());
        }
    }

    @Override
    public void onEntriesQueried(boolean hasData) {
        if (fragment.getView() == null || fragment.getActivity() == null) {
            return;
        }
        loaded = false;
        fragment.setupCard(fragment.selectedPlanView);
        fragment.loadedCount = 0;
        fragment.models.clear();
        fragment.hasData = hasData;
        fragment.selectedProgressBar.setProgress(0);
        if (!hasData) {
            fragment.showMessage(fragment.selectedPlanView, "No enough data");
        }
    }

    @Override
    public void onModelLoaded(PlansComparisonAdapter.Model model) {
        if (fragment.getView() == null || fragment.getActivity() == null) {
            return;
        }
        // When the query reported no data, loaded models are neither counted nor kept.
        if (fragment.hasData) {
            fragment.loadedCount++;
            // add only if modelCount is equal or larger
            if (fragment.loadedCount <= fragment.modelCount) {
                fragment.models.add(0, model);
                fragment.selectedProgressBar.setProgress(fragment.loadedCount);
            }
            // finished loading all models
            if (fragment.loadedCount == fragment.modelCount) {
                loaded = true;
                Collections.sort(fragment.models, PlansComparisonAdapter.Model.AMOUNT_COMPARATOR);
                final PlansComparisonAdapter.Model m = fragment.models.get(0);
                Log.d(SummaryFragment.class.getSimpleName(), "Selected Model Listener " + " bindModelView");
                fragment.bindPlanCard(m, fragment.selectedPlanView);

                // A carrier and package are stored only when no carrier is saved yet, so an
                // existing choice is kept.
                if (!TariffData.getPreferences(fragment.getContext()).contains("selected_plan_carrier")) {
                    TariffData.getPreferences(fragment.getContext())
                            .edit()
                            .putString("selected_plan_carrier", m.carrierName)
                            .putString("selected_package_type", m.packageType)
                            .commit();
                }
            }
        }
    }
}
