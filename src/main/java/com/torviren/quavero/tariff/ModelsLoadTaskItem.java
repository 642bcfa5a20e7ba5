package com.torviren.quavero.tariff;

import com.torviren.quavero.tariff.plans.AbstractPackage;
import com.torviren.quavero.tariff.ui.PlansComparisonAdapter;
import com.google.b.a.a_2;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * One package's slot in a LoadModelsTask: its listeners, latest result, and the loader and worker
 * while work is pending.
 */
class ModelsLoadTaskItem {

    final LoadModelsTask modelsTask;
    @a_2
    public final String name;
    public final Set<OnModelsLoadListener> listeners;
    @a_2
    public PlansComparisonAdapter.Model result;
    public AbstractPackage tariffPackage;
    public final int index;
    Runnable worker;
    ModelsLoader loader;

    public ModelsLoadTaskItem(LoadModelsTask task, int packageIndex, AbstractPackage initialPackage) {
        modelsTask = task;
        listeners = new LinkedHashSet<OnModelsLoadListener>();
        index = packageIndex;
        name = initialPackage.getName();
        tariffPackage = initialPackage;
    }

    /**
     * Name-only item: index -1 and no package.
     */
    public ModelsLoadTaskItem(LoadModelsTask task, String packageName) {
        modelsTask = task;
        listeners = new LinkedHashSet<OnModelsLoadListener>();
        index = -1;
        name = packageName;
        tariffPackage = null;
    }

}
