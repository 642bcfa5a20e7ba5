package com.torviren.quavero.widget;

import android.database.DataSetObservable;
import android.database.DataSetObserver;

/**
 * Collection of GraphItem objects, providing indexed based access to items and sections.
 */
public abstract class DataSource {

    /**
     * Each source owns its own observer list; nothing is shared between instances.
     */
    private final DataSetObservable observable = new DataSetObservable();

    public DataSource() {
    }

    public void registerObserver(DataSetObserver observer) {
        // DataSetObservable throws on a null observer or on one that is already registered.
        this.observable.registerObserver(observer);
    }

    public void unregisterObserver(DataSetObserver observer) {
        // Throws if the observer was never registered.
        this.observable.unregisterObserver(observer);
    }

    /**
     * Notify all of the attached observers of a data change
     */
    public void notifyDataSetChanged() {
        // Observers are called synchronously on the caller's thread.
        this.observable.notifyChanged();
    }

    /**
     * @return Total count of data items
     */
    public abstract int getItemCount();

    /**
     * @param itemIndex The global item index
     * @return Type of the item
     */
    public abstract int getItemType(int itemIndex);

    /**
     * @param sectionOffset The index of the section
     * @param position      The position within the section
     * @return The offset into the underlying data set
     */
    public abstract int getItemOffset(int sectionOffset, int position);

    /**
     * @return Total number of sections in the data set
     */
    public abstract int getSectionCount();

    /**
     * @param itemIndex The global index of the item
     * @return The item for the given index
     */
    public abstract GraphItem getItem(int itemIndex);

    /**
     * @param itemIndex The global index of the item
     * @return True if the item at the given index is a selectable item
     */
    public abstract boolean isSelectable(int itemIndex);

    /**
     * @param itemIndex The global index of the item
     * @return True if the item at the given index is a section header
     */
    public abstract boolean isSectionHeader(int itemIndex);
}
