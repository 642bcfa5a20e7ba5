package com.torviren.quavero.tariff;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.torviren.quavero.tariff.ui.PlansComparisonAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects what TariffData reports to a models listener, running the main looper while the
 * background loads go on.
 */
class BillsListener implements TariffData.OnModelsLoadListener {
    int plansCount = -1;
    final List<PlansComparisonAdapter.Model> models = new ArrayList<>();
    Exception error;

    @Override
    public void onInitialized(int plansCount) {
        this.plansCount = plansCount;
    }

    @Override
    public void onModelLoaded(PlansComparisonAdapter.Model model) {
        models.add(model);
    }

    @Override
    public void onError(Exception e) {
        error = e;
    }

    @Override
    public void onEntriesQueried(boolean hasEntries) {
    }

    int awaitPlansCount() throws Exception {
        for (int i = 0; i < 1000 && plansCount < 0 && error == null; i++) {
            idle();
        }
        if (error != null) {
            throw error;
        }
        return plansCount;
    }

    /** Waits until a model has come for each plan. */
    List<PlansComparisonAdapter.Model> awaitModels() throws Exception {
        awaitPlansCount();
        for (int i = 0; i < 1000 && models.size() < plansCount; i++) {
            idle();
        }
        return models;
    }

    static void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(10);
    }
}
