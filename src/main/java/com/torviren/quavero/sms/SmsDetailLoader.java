/*
 * Runs the SMS detail query in the background. When no number label is given, it skips the query
 * and returns an empty MatrixCursor with the columns buildGraphData reads.
 */
package com.torviren.quavero.sms;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;

import com.torviren.quavero.phone.MetaDataCursorLoader;
import com.torviren.quavero.util.SqlSelectBuilder;
import com.torviren.quavero.widget.UserDetailGraph;

public class SmsDetailLoader extends MetaDataCursorLoader {

    @Override
    public Cursor loadInBackground() {
        return loadCursor();
    }

    public SmsDetailLoader(Context context, SqlSelectBuilder query, UserDetailGraph.MetaData md, String label) {
        super(context, query, md, label);
    }

    @Override
    public Cursor loadCursor() {
        if(label == null) {
            // With zero rows the graph-building loop never runs, yet getColumnIndex still finds
            // the named columns.
            return new MatrixCursor(new String[] { "first_group_by", "durationSum", "type", "date" });
        }

        return super.loadCursor();
    }
}
