/*
 * Implemented by classes that take a new date range from outside.
 */
package com.torviren.quavero.phone;

import com.torviren.quavero.DataRange;

public interface DataRangeAware {

    public void setDataRange(DataRange newDataRange);

}
