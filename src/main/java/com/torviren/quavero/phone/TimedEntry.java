/*
 * GraphEntry plus the call's time in milliseconds, which WeekKeyFunction groups by week.
 */
package com.torviren.quavero.phone;

class TimedEntry extends GraphEntry {
    long timestamp;

}
