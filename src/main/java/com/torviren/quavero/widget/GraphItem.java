package com.torviren.quavero.widget;

/**
 * An item of the graph: a label, an index range and its metadata
 */
public class GraphItem {

    /**
     * Public mutable fields with no checks on the index range.
     */
    public int startIndex;
    public int endIndex;
    public String label;
    public UserDetailGraph.MetaData metaData;
}
