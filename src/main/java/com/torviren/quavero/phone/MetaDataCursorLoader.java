/*
 * Base cursor loader that keeps a graph MetaData and a date-range label for subclasses, next to
 * the query builder handed to CursorLoader.
 */
package com.torviren.quavero.phone;

import android.content.Context;

import com.torviren.quavero.CursorLoader;
import com.torviren.quavero.util.SqlSelectBuilder;
import com.torviren.quavero.widget.UserDetailGraph.MetaData;

public abstract class MetaDataCursorLoader extends CursorLoader {

    protected MetaData metaData;
    protected String label;

    public MetaDataCursorLoader(Context context, SqlSelectBuilder builder, MetaData metaData,
            String dateRangeLabel) {
        super(context, builder);
        this.metaData = metaData;
        this.label = dateRangeLabel;
    }

}
