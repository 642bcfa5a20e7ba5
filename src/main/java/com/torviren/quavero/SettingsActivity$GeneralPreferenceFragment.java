package com.torviren.quavero;

import android.annotation.TargetApi;
import android.os.Bundle;
import android.preference.PreferenceFragment;

@TargetApi(11)
public class SettingsActivity$GeneralPreferenceFragment extends PreferenceFragment
{
	public void onCreate(Bundle paramBundle)
	{
		super.onCreate(paramBundle);
		// Multi-pane page for the general settings; the date-range summary is bound the same way
		// as in single pane.
		addPreferencesFromResource(R.xml.pref_general);
		SettingsActivity.bindPreferenceSummary(findPreference("default_date_range_selection"));
	}
}
