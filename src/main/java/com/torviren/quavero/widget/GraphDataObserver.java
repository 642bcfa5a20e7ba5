/*
 * Resets a UserDetailGraph whenever its data set reports a change: it clears the selection
 * rectangle and index, rebuilds and lays out the column rectangles, then requests a redraw.
 */
package com.torviren.quavero.widget;

import android.database.DataSetObserver;

/**
 * watches for changes in data set
 */
class GraphDataObserver extends DataSetObserver {

    final UserDetailGraph graph;

    GraphDataObserver(UserDetailGraph graph) {
        this.graph = graph;
    }

    @Override
    public void onChanged() {
        super.onChanged();
        this.graph.selectionRect.set(0, 0, 0, 0);
        this.graph.selectedIndex = -1;
        // Columns are rebuilt before layout and both happen before invalidate, so the next draw
        // sees the new columns.
        this.graph.createColumnRects();
        this.graph.layoutColumns();
        this.graph.invalidate();
    }

    @Override
    public void onInvalidated() {
        super.onInvalidated();
    }

}
