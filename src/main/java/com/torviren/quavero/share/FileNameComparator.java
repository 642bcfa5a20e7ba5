/*
 * Orders files by plain lexicographic comparison of their names, without regard to the parent
 * directory.
 */
package com.torviren.quavero.share;

import java.io.File;
import java.util.Comparator;

final class FileNameComparator implements Comparator<File> {
	@Override
	public int compare(File lhs, File rhs) {
		return lhs.getName().compareTo(rhs.getName());
	}
}
