/*
 * Logs Facebook app events, each with a value of 1.0, through one AppEventsLogger that is created
 * on first use and then kept in a static field.
 */
package com.torviren.quavero.analytics;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.facebook.appevents.AppEventsLogger;

public class FacebookLogger {
	private static AppEventsLogger logger;

	public static AppEventsLogger getLogger(Context context) {
		// Only the first caller's context builds the logger; later contexts are ignored.
		if (logger == null) {
			logger = AppEventsLogger.newLogger(context);
		}
		return logger;
	}

	public static void logEvent(Context context, String eventName) {
		// The application context is passed here, so the cached logger is built from it rather
		// than from the caller's own context.
		getLogger(context.getApplicationContext()).logEvent(eventName, 1.0);

	}

	public static void logEventWithCategory(Context context, String eventName, String category, String action) {
		Bundle params = new Bundle();
		// TextUtils.isEmpty treats null and empty alike, so a missing category or action is left
		// out of the bundle instead of being sent blank.
		if (!TextUtils.isEmpty(category)) {
			params.putString("category", category);
		}
		if (!TextUtils.isEmpty(action)) {
			params.putString("action", action);
		}
		getLogger(context.getApplicationContext()).logEvent(eventName, 1.0, params);

	}

}
