/*
 * Pairs a graph's MetaData with its entries. The list starts empty, so callers can add to it
 * without a null check.
 */
package com.torviren.quavero.phone;

import com.torviren.quavero.widget.UserDetailGraph.MetaData;

import java.util.ArrayList;
import java.util.List;

public class GraphResult {

	public MetaData metaData;
	public List<GraphEntry> graphData;

	public GraphResult() {
		graphData = new ArrayList<GraphEntry>();
	}

	@Override
	public String toString() {
		return "MetaData:" + metaData + " graphData:" + graphData;
	}
}
