package com.torviren.quavero.widget;

import java.util.HashSet;
import java.util.Set;

/**
 * Filters an adapter by a set of constraints instead of a single text. The filtering runs on the
 * calling thread, and its result is published at once.
 */
public abstract class ItemFilter {

    protected abstract FilterOutcome performFiltering(Set<CharSequence> constraints);

    protected abstract void publishResults(Set<CharSequence> constraints, FilterOutcome results);

    public final void filter(Set<? extends CharSequence> constraints) {
        Set<CharSequence> copy = constraints == null ? null : new HashSet<CharSequence>(constraints);
        publishResults(copy, performFiltering(copy));
    }
}
