/*
 * Callback that reads one integer from a cursor's current row.
 */
package com.torviren.quavero.phone;

import android.database.Cursor;

public interface GroupKeyReader {
	int readGroupKey(Cursor cursor);
}
