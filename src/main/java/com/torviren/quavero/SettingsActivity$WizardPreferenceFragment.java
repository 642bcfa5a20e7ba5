package com.torviren.quavero;

import android.annotation.TargetApi;
import android.os.Bundle;
import android.preference.PreferenceFragment;

@TargetApi(11)
public class SettingsActivity$WizardPreferenceFragment extends PreferenceFragment
{
	public void onCreate(Bundle paramBundle)
	{
		super.onCreate(paramBundle);
		// Attaches the same click listeners that the single-pane screen sets on the wizard
		// entries.
		addPreferencesFromResource(R.xml.pref_wizard);
		SettingsActivity.setPrivacyPolicyClickListener(getActivity(), findPreference("privacypolicy"));
		SettingsActivity.setRateAppClickListener(getActivity(), findPreference("rate_this_app"));
		SettingsActivity.setMobileDataClickListener(getActivity(), findPreference("mobile_data_missing"));
	}
}
