package com.torviren.quavero.triggers.transitions;

/**
 * Result of evaluating a trigger.
 */
public enum TriggerState {
    /**
     * runTrigger leaves priority unchanged and unsaved for this state.
     */
    UNINITIALIZED,  // couldn't load enough data to do anything
    TRIGGERED,      // trigger fired
    NOT_TRIGGERED   // trigger evaluated but did not fire
}
