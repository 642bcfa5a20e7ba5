/*
 * Loads a calls cursor in the background. When no label is set, it skips the query and returns an
 * empty cursor instead.
 */
package com.torviren.quavero.phone;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;

import com.torviren.quavero.util.SqlSelectBuilder;
import com.torviren.quavero.widget.UserDetailGraph.MetaData;

/**
 * Loads calls cursor for given constraint
 *
 */
public class CallsCursorLoader extends MetaDataCursorLoader {
	@Override
	public Cursor loadInBackground() {
		return loadCursor();
	}

	public CallsCursorLoader(Context context,SqlSelectBuilder builder, MetaData metaData,
			String lookupUri) {
		super(context, builder, metaData, lookupUri);
	}

	@Override
	public Cursor loadCursor() {
		// A null inherited label yields a zero-row cursor with the four expected column names, so
		// callers never get null here.
		if (label == null)
			return new MatrixCursor(new String[] {"first_group_by", "durationSum", "type", "date"});
		return super.loadCursor();
	}

}
