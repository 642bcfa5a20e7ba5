/*
 * Keeps one shared, lazily built set of eight triggers in two groups of four and runs them highest
 * priority first. Each trigger's priority comes from preferences at construction: -1 while its
 * "trigger_<name>_enabled" flag in the default preferences is off, else the value saved under its
 * name in "triggers_priority.v2". A run skips disabled triggers and asks the subclass's evaluate
 * for a state. It then raises the priority by one if nothing fired, or resets it to 0 if it fired,
 * and saves it. PriorityPreferenceListener updates the priority when the flag changes.
 */
package com.torviren.quavero.triggers.transitions;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import com.torviren.quavero.triggers.PeriodProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public abstract class BaseTrigger implements Comparable {
    /**
     * Builds the lists only on the first call; every public entry point calls it under the class
     * lock, so the triggers are constructed once and reused. The group fields are assigned inside
     * the expression that builds groups.
     */
    private static synchronized void initTriggers(Context applicationContext) {
        if (allTriggers != null) {
            return;
        }
        groups = Collections.unmodifiableList(Arrays.asList(
                firstGroup = Collections.unmodifiableList(Arrays.asList(
                        new TopCallsContactAllTimeTransition(applicationContext),
                        new TopCallsContactBillingPeriodTransition(applicationContext),
                        new TopCallsNetworkTransition(applicationContext),
                        new CallsQuotaTransition(applicationContext)
                )),
                secondGroup = Collections.unmodifiableList(Arrays.asList(
                        new TopSmsContactAllTimeTransition(applicationContext),
                        new TopSmsContactBillingPeriodTransition(applicationContext),
                        new TopNetworkSmsTrigger(applicationContext),
                        new SmsQuotaTransition(applicationContext)
                ))
        ));
        // The flat list keeps group order: the first group's four triggers, then the second's.
        final List<BaseTrigger> all = new ArrayList<BaseTrigger>();
        for (List<BaseTrigger> group : groups) {
            all.addAll(group);
        }
        allTriggers = Collections.unmodifiableList(all);
    }

    private final Context appContext;
    final String name;
    private final PeriodProvider cursorSource;
    private final long startDate;
    private final long endDate;

    /**
     * Package-visible so PriorityPreferenceListener can set it; -1 means disabled, 0 or more is
     * the sort weight.
     */
    int priority;

    /**
     * Held in a field because shared preferences keep registered listeners only weakly; without
     * this reference the listener could be collected and stop receiving changes.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener prefListener;

    private static final String PRIORITY_PREF = "triggers_priority.v2";

    public static synchronized void refreshAll(Context applicationContext) {
        initTriggers(applicationContext);
        for (BaseTrigger t : sortedByPriority(allTriggers)) {
            t.runTrigger();
        }
    }

    private static List<BaseTrigger> allTriggers;
    private static List<BaseTrigger> firstGroup;
    private static List<BaseTrigger> secondGroup;
    private static List<List<BaseTrigger>> groups;

    public static synchronized void refreshFirstGroup(Context applicationContext) {
        initTriggers(applicationContext);
        refreshGroup(applicationContext, firstGroup);
    }

    public static synchronized void refreshSecondGroup(Context applicationContext) {
        initTriggers(applicationContext);
        refreshGroup(applicationContext, secondGroup);
    }

    /**
     * Runs the chosen group first, then every other trigger; the contains check keeps the group's
     * members from running twice.
     */
    private static synchronized void refreshGroup(Context applicationContext, List<BaseTrigger> group) {
        for (BaseTrigger t : sortedByPriority(group)) {
            t.runTrigger();
        }
        for (BaseTrigger t : sortedByPriority(allTriggers)) {
            if (!group.contains(t)) {
                t.runTrigger();
            }
        }
    }

    /**
     * Sorts an array copy because the lists are unmodifiable; Arrays.sort on objects is stable, so
     * equal priorities keep list order.
     */
    private static synchronized BaseTrigger[] sortedByPriority(List<BaseTrigger> selection) {
        final BaseTrigger[] sorted = new BaseTrigger[selection.size()];
        selection.toArray(sorted);
        Arrays.sort(sorted);
        return sorted;
    }

    @Override
    public int compareTo(Object another) {
        return comparePriority((BaseTrigger) another);
    }

    protected BaseTrigger(Context applicationContext, String name) {
        // Without a period provider both dates stay -1 and runTrigger passes them on as a static
        // period.
        this(applicationContext, name, null, -1, -1);
    }

    protected BaseTrigger(Context applicationContext, String name, PeriodProvider cursorSource) {
        this(applicationContext, name, cursorSource, -1, -1);
    }

    @TargetApi(9)
    private BaseTrigger(Context applicationContext, String name,
                        PeriodProvider cursorSource, long startDate, long endDate) {
        this.appContext = applicationContext.getApplicationContext();
        this.cursorSource = cursorSource;
        this.startDate = startDate;
        this.endDate = endDate;
        if (cursorSource != null) {
            final long[] minAndMax = cursorSource.getPeriodBounds(applicationContext);
            final long minDate = minAndMax[0];
            final long maxDate = minAndMax[1];
        }
        this.name = name;
        final SharedPreferences mainPrefs =
                PreferenceManager.getDefaultSharedPreferences(applicationContext);
        final SharedPreferences priorityPrefs =
                applicationContext.getSharedPreferences(PRIORITY_PREF, Context.MODE_PRIVATE);
        final String enabledKey = "trigger_" + getName() + "_enabled";
        // If enabled, the saved priority resumes, defaulting to 0. If disabled, the saved value is
        // reset to 0 so re-enabling starts fresh, and the field becomes -1 so runTrigger skips it.
        if (mainPrefs.getBoolean(enabledKey, false))
            priority = priorityPrefs.getInt(name, 0);
        else {
            final SharedPreferences.Editor editor = priorityPrefs.edit().putInt(name, 0);
            // apply exists only from API level 9; older devices use the synchronous commit.
            if (Build.VERSION.SDK_INT < 9)
                editor.commit();
            else
                editor.apply();
            priority = -1;
        }
        prefListener = new PriorityPreferenceListener(this, enabledKey, priorityPrefs);
        mainPrefs.registerOnSharedPreferenceChangeListener(prefListener);
    }

    protected String getName() {
        return name;
    }

    public final void runTrigger() {
        if (priority < 0)
            return;
        final long minDate;
        final long maxDate;
        final boolean staticSource;
        // A provider is asked for fresh [min, max] bounds on every run, so the period can move
        // between runs.
        if (cursorSource == null) {
            minDate = startDate;
            maxDate = endDate;
            staticSource = true;
        } else {
            final long[] minAndMax = cursorSource.getPeriodBounds(appContext);
            minDate = minAndMax[0];
            maxDate = minAndMax[1];
            staticSource = false;
        }
        // The key is the trigger name followed by formatted dates, so state stored under it is
        // kept apart for each period start.
        final String id = name + String.format(" min_date=%s max_date=%s", minDate, minDate);
        final TriggerState state = evaluate(appContext, id, minDate, maxDate, staticSource);
        switch (state) {
            case UNINITIALIZED:
                return;
            case NOT_TRIGGERED:
                // Not firing moves the trigger earlier in later runs. For example, priorities 3
                // and 0 run the first trigger first; if it fires and the other does not, they
                // become 0 and 1.
                ++priority;
                break;
            case TRIGGERED:
                priority = 0;
                break;
        }
        final SharedPreferences prefs =
                appContext.getSharedPreferences(PRIORITY_PREF, Context.MODE_PRIVATE);
        prefs.edit().putInt(name, priority).commit();
    }

    protected abstract TriggerState evaluate(Context appContext,
                                             String key,
                                             long minDate,
                                             long maxDate,
                                             boolean wasStaticPeriod);

    /**
     * Evaluation state lives in its own "triggers.v2" file, separate from the priorities.
     */
    protected static SharedPreferences getTriggerPrefs(Context appContext) {
        return appContext.getSharedPreferences("triggers.v2",
                Context.MODE_PRIVATE);
    }

    /**
     * The order is inverted so that higher priority sorts first: this at 5 against other at 2
     * returns -1.
     */
    public final int comparePriority(BaseTrigger other) {
        return priority < other.priority ? 1 : priority == other.priority ? 0 : -1;
    }
}
