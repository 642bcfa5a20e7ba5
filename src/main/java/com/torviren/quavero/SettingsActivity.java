/*
 * Settings screen with an app toolbar on top. On pre-API-11 devices and screens that are not
 * extra-large, buildPreferenceScreen puts the wizard, general and notification preferences on one
 * screen under added category headers. Otherwise onBuildHeaders loads headers, and the three
 * nested fragments each show one group. Static helpers read and write the user id and the call
 * pulse in the default shared preferences and wire up preference listeners.
 */
package com.torviren.quavero;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.torviren.quavero.analytics.AnalyticsTracker;
import com.torviren.quavero.database.TariffsTable;

import java.util.List;

public class SettingsActivity extends PreferenceActivity {
    public static final CharSequence BILLING_CYCLE_KEY = "billing_cycle";
    public static final CharSequence DATE_RANGE_SELECTION_KEY = "default_date_range_selection";
    private static com.google.api.client.json.gson.GsonFactory sharedHelper = new com.google.api.client.json.gson.GsonFactory();
    /**
     * One shared listener for every bound preference. bindPreferenceSummary calls it once directly
     * so a summary is correct before any change.
     */
    private static Preference.OnPreferenceChangeListener summaryUpdater = new SettingsChangeListener();
    private Toolbar toolbar;

    /**
     * onCreate relies on toolbar having been assigned by the setContentView override, which must
     * run during super.onCreate.
     */
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        placeholderSetup();
        AnalyticsTracker.logEvent(this, getString(R.string.screen_setting));
        this.toolbar.setTitle("Settings");
        this.toolbar.setTitleTextColor(getResources().getColor(R.color.white));
    }

    public static String getUserId(Context context) {
        // Returns "" when no id has been stored.
        return PreferenceManager.getDefaultSharedPreferences(context).getString("user_id", "");
    }

    public static void setUserId(Context context, String userId) {
        // commit() writes synchronously, so the id is on disk when this returns.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("user_id", userId).commit();
    }

    private void placeholderSetup() {
    }

    /**
     * Preferences are added after creation finishes, once the content view and its list exist.
     */
    protected void onPostCreate(Bundle bundle) {
        super.onPostCreate(bundle);
        buildPreferenceScreen();
    }

    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }

    /**
     * Wraps every content layout in activity_content. The temporary LinearLayout only provides
     * layout params for inflation and is not attached. The requested layout is inflated into
     * R.id.frame, and the wrapper with its toolbar becomes the window content.
     */
    public void setContentView(int layoutResID) {
        ViewGroup viewGroup = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.activity_content, new LinearLayout(this), false);
        this.toolbar = (Toolbar) viewGroup.findViewById(R.id.toolbar_actionbar);
        this.toolbar.setNavigationOnClickListener(new FinishOnClickListener(this));
        this.toolbar.setNavigationIcon(R.drawable.ic_ab_up);
        LayoutInflater.from(this).inflate(layoutResID, (ViewGroup) viewGroup.findViewById(R.id.frame), true);
        getWindow().setContentView(viewGroup);
    }

    /**
     * Does nothing on multi-pane devices, where the header fragments supply the preferences
     * instead. Each addPreferencesFromResource appends to the same screen, so an empty category
     * added just before a resource acts as that resource's heading.
     */
    private void buildPreferenceScreen() {
        if (shouldUseSinglePane(this)) {
            addPreferencesFromResource(R.xml.pref_wizard);
            PreferenceCategory preferenceCategory = new PreferenceCategory(this);
            getPreferenceScreen().addPreference(preferenceCategory);
            preferenceCategory.setTitle(R.string.pref_header_general);
            // findPreference searches the whole screen, so these keys must come from pref_wizard,
            // which is the only resource loaded so far.
            setPrivacyPolicyClickListener(this, findPreference("privacypolicy"));
            setRateAppClickListener(this, findPreference("rate_this_app"));
            setMobileDataClickListener(this, findPreference("mobile_data_missing"));
            addPreferencesFromResource(R.xml.pref_general);
            PreferenceCategory preferenceCategory2 = new PreferenceCategory(this);
            getPreferenceScreen().addPreference(preferenceCategory2);
            preferenceCategory2.setTitle(R.string.pref_header_notifications);
            addPreferencesFromResource(R.xml.pref_notifications);
            bindPreferenceSummary(findPreference(DATE_RANGE_SELECTION_KEY));
        }
    }

    public boolean onIsMultiPane() {
        return isXLargeScreen(this) && !shouldUseSinglePane(this);
    }

    private static boolean isXLargeScreen(Context context) {
        // Masks the size bits of screenLayout, which Configuration defines as 0x0f. Size 4,
        // extra-large, and anything above counts.
        return (context.getResources().getConfiguration().screenLayout & 15) >= 4;
    }

    private static boolean shouldUseSinglePane(Context context) {
        return Build.VERSION.SDK_INT < 11 || !isXLargeScreen(context);
    }

    @TargetApi(11)
    public void onBuildHeaders(List<Header> list) {
        // On single pane the header list stays empty, and buildPreferenceScreen fills the screen
        // instead.
        if (!shouldUseSinglePane(this)) {
            loadHeadersFromResource(R.xml.pref_headers, list);
        }
    }

    /**
     * The clamped value is stored after conversion with TariffsTable.toHundredths, and
     * getCallPulse converts it back.
     */
    public static void setCallPulse(Context context, int pulse) {
        // The input is clamped to 1..60 before toHundredths: 0 becomes 1 and 90 becomes 60.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("call_pulse", TariffsTable.toHundredths(Math.max(1, Math.min(pulse, 60)))).commit();
    }

    public static int getCallPulse(Context context) {
        // Without a stored value the default 1 is passed through fromHundredths as if it were
        // already converted, and the result is truncated to int.
        return (int) TariffsTable.fromHundredths(PreferenceManager.getDefaultSharedPreferences(context).getInt("call_pulse", 1));
    }

    /**
     * With readAgain false, XML defaults are applied only the first time. -1 marks a missing call
     * pulse, which is then set to 1 through setCallPulse so it is stored in converted form.
     */
    public static void initDefaults(Activity activity) {
        PreferenceManager.setDefaultValues(activity, R.xml.pref_general, false);
        if (PreferenceManager.getDefaultSharedPreferences(activity).getInt("call_pulse", -1) == -1) {
            setCallPulse(activity, 1);
        }
    }

    /**
     * Values are read as strings, with "" when missing, so this is only for string-valued
     * preferences such as the date-range list.
     */
    static void bindPreferenceSummary(Preference preference) {
        preference.setOnPreferenceChangeListener(summaryUpdater);
        summaryUpdater.onPreferenceChange(preference, PreferenceManager.getDefaultSharedPreferences(preference.getContext()).getString(preference.getKey(), ""));
    }

    static void setMobileDataClickListener(Context context, Preference preference) {
        preference.setOnPreferenceClickListener(new OpenSettingsClickListener(context));
    }

    static void setPrivacyPolicyClickListener(Context context, Preference preference) {
        preference.setOnPreferenceClickListener(new ContextActionClickListener(context));
    }

    static void setRateAppClickListener(Context context, Preference preference) {
        preference.setOnPreferenceClickListener(new OpenPlayStoreClickListener(context));
    }

    /**
     * Only the three header fragments of pref_headers may be shown.
     */
    @Override
    protected boolean isValidFragment(String fragmentName) {
        return GeneralPreferenceFragment.class.getName().equals(fragmentName)
                || NotificationsFragment.class.getName().equals(fragmentName)
                || WizardPreferenceFragment.class.getName().equals(fragmentName);
    }

    /**
     * Multi-pane page for general settings. It binds the date-range summary itself because this
     * page holds that preference.
     */
    @TargetApi(11)
    public static class GeneralPreferenceFragment extends PreferenceFragment
    {
    	public void onCreate(Bundle paramBundle)
    	{
    		super.onCreate(paramBundle);
    		addPreferencesFromResource(R.xml.pref_general);
    		SettingsActivity.bindPreferenceSummary(findPreference("default_date_range_selection"));
    	}
    }

    @TargetApi(11)
    public static class NotificationsFragment extends PreferenceFragment
    {
    	public void onCreate(Bundle paramBundle)
    	{
    		super.onCreate(paramBundle);
    		// Only switches: the date-range summary is bound on the general page, which holds it.
    		addPreferencesFromResource(R.xml.pref_notifications);
    	}
    }

    /**
     * Multi-pane page with the privacy policy, rate-app and mobile-data entries. It wires the same
     * click listeners that single-pane mode uses.
     */
    @TargetApi(11)
    public static class WizardPreferenceFragment extends PreferenceFragment
    {
    	public void onCreate(Bundle paramBundle)
    	{
    		super.onCreate(paramBundle);
    		addPreferencesFromResource(R.xml.pref_wizard);
    		SettingsActivity.setPrivacyPolicyClickListener(getActivity(), findPreference("privacypolicy"));
    		SettingsActivity.setRateAppClickListener(getActivity(), findPreference("rate_this_app"));
    		SettingsActivity.setMobileDataClickListener(getActivity(), findPreference("mobile_data_missing"));
    	}
    }
}
