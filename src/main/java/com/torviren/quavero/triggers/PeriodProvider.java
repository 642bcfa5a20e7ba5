/*
 * Abstract source of time-period bounds in epoch millis, marked Serializable.
 */
package com.torviren.quavero.triggers;

import android.content.Context;

import java.io.Serializable;

public abstract class PeriodProvider implements Serializable {

    public abstract long[] getPeriodBounds(Context context);
}
