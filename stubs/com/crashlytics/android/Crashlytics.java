// Stand-in for Crashlytics, a crash-reporting service that can't be reached here: a plain kit
// that reports nothing.
package com.crashlytics.android;

public class Crashlytics {
}
