package com.torviren.quavero.tariff;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ListIterator;

/**
 * Used to handle changes in {@link TariffData#getPreferences(Context) preferences},
 * in particular, selected plan name.
 * Idle tasks of the previously selected plan are moved to the details holding cache,
 * and the task of the newly selected plan is moved to the first position without listeners.
 */
class TariffData$PreferencesChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {
    private static TariffData$PreferencesChangeListener instance;
    private final Context context;

    static void register(Context context) {
        if (instance == null) {
            instance = new TariffData$PreferencesChangeListener(context);
            SharedPreferences preferences = TariffData.getPreferences(context);
            preferences.registerOnSharedPreferenceChangeListener(instance);
            // The current selection is read at registration so the first change can be compared
            // with it. unregister resets it to null.
            TariffData.selectedPlanName = preferences.getString("selectedPlanName", null);
        }
    }

    static void unregister(Context context) {
        if (instance != null) {
            TariffData.getPreferences(context).unregisterOnSharedPreferenceChangeListener(instance);
            instance = null;
            TariffData.selectedPlanName = null;
        }
    }

    private TariffData$PreferencesChangeListener(Context context) {
        this.context = context;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
        if (key.equals("selectedPlanName")) {
            String oldSelectedPlan = TariffData.selectedPlanName;
            TariffData.selectedPlanName = preferences.getString("selectedPlanName", null);
            // Nothing moves if the name is unchanged or no TariffData is loaded. The queueing lock
            // is also taken by the work queue iterator, so subtasks are not reordered while it
            // runs.
            if (!TextUtils.equals(oldSelectedPlan, TariffData.selectedPlanName) && TariffData.mTariffData != null) {
                TariffData.tasksQueueingLock.lock();
                try {
                    for (TariffData tariffData : TariffData.getPackagesList()) {
                        boolean pruneCaches = false;
                        for (TariffData$LoadModelsTask modelsTask : tariffData.tasks) {
                            boolean queuedNew = false;
                            boolean queuedSelected = false;
                            int queuedSelectedIndex = -1;
                            TariffData$LoadModelsTask$Task queuedSelectedTask = null;
                            ListIterator<TariffData$LoadModelsTask$Task> subtasksIterator = modelsTask.tasks.listIterator();
                            while (subtasksIterator.hasNext()) {
                                int index = subtasksIterator.nextIndex();
                                TariffData$LoadModelsTask$Task task = subtasksIterator.next();
                                // queuedSelectedIndex is the first subtask without listeners. The
                                // newly selected plan's task is reinserted there.
                                if (queuedSelectedIndex < 0 && task.listeners.isEmpty()) {
                                    queuedSelectedIndex = index;
                                }
                                if (task.name == null) {
                                    continue;
                                }

                                if (task.name.equals(oldSelectedPlan)) {
                                    // Only idle tasks of the old plan go to the details holding
                                    // cache. A task whose bill details list is empty is skipped.
                                    if (task.listeners.isEmpty() && (task.result == null ||
                                            task.result.billDetails == null || task.result.billDetails.size() > 0)) {
                                        tariffData.detailsHoldingTasksCache.add(task);
                                        pruneCaches = true;
                                    }
                                    // The scan stops once both the old and the new plan's tasks
                                    // have been met.
                                    if (queuedSelected) {
                                        break;
                                    }
                                    queuedNew = true;
                                } else if (task.name.equals(TariffData.selectedPlanName)) {
                                    TariffData$LoadModelsTask$Task queuedTask = queuedSelectedTask;
                                    // The new plan's task is moved only if it lies after the first
                                    // idle slot. Otherwise it stays in place.
                                    if (queuedSelectedIndex >= 0 && queuedSelectedIndex < index) {
                                        queuedTask = task;
                                        subtasksIterator.remove();
                                        if (task.result == null || task.result.billDetails == null
                                                || task.result.billDetails.size() > 0) {
                                            pruneCaches = true;
                                        }
                                    }
                                    queuedSelectedTask = queuedTask;
                                    if (queuedNew)
                                        break;
                                    queuedSelected = true;
                                }
                            }
                            // The removal was at a later index, so queuedSelectedIndex still
                            // points at the same slot.
                            if (queuedSelectedTask != null) {
                                /* reinsert at the first position without listeners */
                                modelsTask.tasks.add(queuedSelectedIndex, queuedSelectedTask);
                            }
                        }
                        // Trimming happens once per package, after all its tasks, and only if a
                        // task was cached or a task with details was moved.
                        if (pruneCaches)
                            tariffData.trimDetailsHoldingCache();
                    }
                } finally {
                    TariffData.tasksQueueingLock.unlock();
                }
            }
        }
    }
}
