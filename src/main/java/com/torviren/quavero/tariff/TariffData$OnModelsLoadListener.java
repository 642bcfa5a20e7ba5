package com.torviren.quavero.tariff;

import com.torviren.quavero.tariff.ui.PlansComparisonAdapter$Model;

/**
 * Callback for loading plan models.
 */
public interface TariffData$OnModelsLoadListener {
    /**
     * Indicates that the initialization phase of the bills calculations has completed.
     * @param plansCount number of plans
     */
    void onInitialized(int plansCount);

    /**
     * Indicates that a plan model has been calculated.
     * @param model plan model
     */
    void onModelLoaded(PlansComparisonAdapter$Model model);

    /**
     * Indicates that an error occurred during the calculations of models.
     * @param e the error that occurred
     */
    void onError(Exception e);

    /**
     * Indicates when the usage entries have been queried in background and whether there are entries to calculate with
     * @param hasEntries true if there are entries to calculate with, false otherwise
     */
    void onEntriesQueried(boolean hasEntries);
}
