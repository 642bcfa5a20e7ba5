/*
 * Holds one graph data point: a height value, its group key and its call type.
 */
package com.torviren.quavero.phone;

public class GraphEntry {
	public int height;
	public int groupBy;
	public int type;

	@Override
	public String toString() {
		return "height:" + height + " groupBy:" + groupBy + " type:" + type;
	}
}
