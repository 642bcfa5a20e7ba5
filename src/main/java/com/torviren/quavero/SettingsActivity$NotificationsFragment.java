package com.torviren.quavero;

import android.annotation.TargetApi;
import android.os.Bundle;
import android.preference.PreferenceFragment;

@TargetApi(11)
public class SettingsActivity$NotificationsFragment extends PreferenceFragment
{
	public void onCreate(Bundle paramBundle)
	{
		super.onCreate(paramBundle);
		// Binds the date-range summary key after loading the notifications XML.
		addPreferencesFromResource(R.xml.pref_notifications);
		SettingsActivity.bindPreferenceSummary(findPreference("default_date_range_selection"));
	}
}
