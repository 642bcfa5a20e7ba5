package com.torviren.quavero.triggers.transitions;

import android.content.Context;
import android.content.SharedPreferences;

import com.torviren.quavero.triggers.PeriodProvider;

/**
 * Used for triggers whose evaluation depends on data loaded from the database.
 * @param <T> Data type that is loaded.
 */
abstract class CursorTrigger<T> extends BaseTrigger {
    protected CursorTrigger(Context applicationContext, String id) {
        super(applicationContext, id);
    }

    protected CursorTrigger(Context applicationContext,
                            String id,
                            PeriodProvider dynamicProvider) {
        super(applicationContext, id, dynamicProvider);
    }

    /**
     * Method for loading data relevant to this transition from the database.
     * @param appContext Application context.
     * @param minDate Minimum timestamp for data.
     * @param maxDate Maximum timestamp for data.
     * @return Whatever data is needed to evaluate this trigger.
     */
    protected abstract T loadData(Context appContext, long minDate, long maxDate);

    /**
     * This method is responsible for releasing/closing whatever resources the data uses (e.g. a
     * Cursor). Called in a finally block.
     * @param data Data loaded by {@link #loadData(android.content.Context, long, long)}.
     */
    protected void release(T data) {}


    @Override
    protected final TriggerState evaluate(
            Context appContext, String key, long minDate, long maxDate, boolean wasStatic) {
        final SharedPreferences triggerPrefs = getTriggerPrefs(appContext);
        // initTriggers is consulted only once a baseline exists; it is never asked on a first run.
        if (triggerPrefs.contains(key) && initTriggers(appContext))
            return TriggerState.NOT_TRIGGERED;
        final T data = loadData(appContext, minDate, maxDate);
        // Null data returns before the try block, so release is not called for it.
        if (data == null)
            return TriggerState.UNINITIALIZED;
        try {
            if (!allowsNotificationObject(appContext, key, data))
                return TriggerState.UNINITIALIZED;
            if (notifyOnCursor(appContext, data, key, minDate, maxDate, wasStatic)) {
                saveState(appContext, key, data);
                return TriggerState.TRIGGERED;
            }
            return TriggerState.NOT_TRIGGERED;
        } finally {
            // Runs on every path after loading, including when allowsNotificationObject or notifyOnCursor
            // throws.
            release(data);
        }
    }

    /**
     * Persist the state of the data to the trigger preferences.
     */
    private void saveState(Context appContext, String key, T data) {
        final SharedPreferences.Editor editor = getTriggerPrefs(appContext).edit();
        storeValue(appContext, editor, key, data);
        // commit writes synchronously, so the state is on disk before TRIGGERED is returned.
        editor.commit();
    }

    /**
     * Checks whether a state is already stored for the key; if not, stores the current one.
     * @return Whether a stored state already existed.
     */
    protected boolean allowsNotificationObject(Context appContext, String key, T data) {
        final SharedPreferences prefs = getTriggerPrefs(appContext);
        if (prefs.contains(key))
            return true;
        saveState(appContext, key, data);
        return false;
    }

    /**
     * Checked when a state is already stored for the key.
     * @return Whether evaluation should be skipped.
     */
    protected boolean initTriggers(Context appContext) {
        return false;
    }

    /**
     * Writes the state of the data under the given key.
     */
    protected abstract void storeValue(Context appContext, SharedPreferences.Editor editor,
                                       String key, T data);

    /**
     * @return Whether the trigger fired; if so, the new state is saved.
     */
    protected abstract boolean notifyOnCursor(Context appContext,
                                             T data,
                                             String id,
                                             long minDate,
                                             long maxDate,
                                             boolean wasStaticPeriod);
}
