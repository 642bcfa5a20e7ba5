/*
 * Builds a filter dialog with a billing-period spinner and one checkbox row per carrier and per
 * package, taken from the lists newInstance puts in the arguments. Current choices are loaded from
 * default shared preferences into two sets. The checkbox listeners change those sets, and the OK
 * listener writes them back together with the spinner position. Static helpers check whether
 * carrier choices were ever stored and seed a default carrier from the telephony carrier name.
 */
package com.torviren.quavero;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.torviren.quavero.analytics.AnalyticsTracker;
import com.torviren.quavero.util.TelephonyUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.SortedSet;

public class FilterDialogFragment extends DialogFragment {
    /**
     * Tag used when saveDefaultCarriers logs a carrier name it could not split.
     */
    private static final String TAG = FilterDialogFragment.class.getSimpleName();
    /**
     * Created once per fragment instance and attached to the spinner each time onCreateDialog
     * runs.
     */
    private AdapterView.OnItemSelectedListener itemSelectedListener = new BillingPeriodSelectedListener(this);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreate also runs when the framework recreates the fragment, so this open event can be
        // logged more than once for one dialog.
        AnalyticsTracker.logEvent(getActivity(), getString(R.string.dialog_dashboard_filter));
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final FragmentActivity activity = getActivity();
        final Bundle bundle = getArguments();

        // The arguments must come from newInstance. Without them the bundle is null and this line
        // throws. The lists were stored as string ArrayLists, so the unchecked casts hold.
        List<String> carriers = (List<String>) bundle.get("_carriers_filter");
        List<String> believedCarriers = (List<String>) bundle.get("_packages_filter");

        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);

        final String[] carriersArray = carriers.toArray(new String[carriers.size()]);
        final String[] believedCarriersArray = believedCarriers.toArray(new String[believedCarriers.size()]);

        // If nothing is stored, every carrier starts selected. The result is copied into a new
        // HashSet because the set returned by getStringSet must not be modified.
        final Set<String> selectedCarriers = new HashSet<>(sharedPreferences.getStringSet("selected_carriers",
                new HashSet<>(Arrays.asList(carriersArray))));

        // A stored but empty set, such as one saved by saveDefaultCarriers when no carrier name
        // was found, falls back to every carrier.
        if (selectedCarriers.isEmpty()) {
            selectedCarriers.addAll(carriers);
        }

        // Same rules as the carrier set: everything is selected when nothing is stored, and the
        // stored set is copied so it can be changed.
        final Set<String> selectedCarriersPkgs = new HashSet<>(sharedPreferences.getStringSet("selected_packages",
                        new HashSet<>(Arrays.asList(believedCarriersArray))));

        if (selectedCarriersPkgs.isEmpty()) {
            selectedCarriersPkgs.addAll(believedCarriers);
        }

        // Wrapping the activity in a ContextThemeWrapper applies the AlertDialogCustom style to
        // the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.AlertDialogCustom));

        View dialogView = View.inflate(activity, R.layout.fragment_filter_dialog, null);

        builder.setView(dialogView);

        LinearLayout carrierContainer = (LinearLayout) dialogView.findViewById(R.id.carrier_container);
        LinearLayout packagesContainer = (LinearLayout) dialogView.findViewById(R.id.package_container);

        final Spinner spnrBillingPeriod = (Spinner) dialogView.findViewById(R.id.bill_period_selector);

        // The OK listener gets the same set instances the checkbox listeners change, so confirming
        // saves whatever the checkboxes left.
        builder.setPositiveButton("OK", new FilterConfirmListener(this, sharedPreferences, spnrBillingPeriod, selectedCarriers, selectedCarriersPkgs, activity));
        builder.setNegativeButton("Cancel", new FilterCancelListener(this));

        // Restore billing period
        spnrBillingPeriod.setSelection(sharedPreferences.getInt("billing_period", 0));
        spnrBillingPeriod.setOnItemSelectedListener(itemSelectedListener);
        // Rows follow array order, which is the sorted order given to newInstance.
        addCarrierCheckboxes(activity, carriersArray, selectedCarriers, carrierContainer);
        addPackageCheckboxes(activity, believedCarriersArray, selectedCarriersPkgs, packagesContainer);

        return builder.create();
    }

    /**
     * Inflates one row per carrier, with its title and its checked state taken from the set. Each
     * row gets its own CarrierCheckedListener bound to that row's index.
     */
    private void addCarrierCheckboxes(Activity activity, final String[] carriersArray, final Set<String> selectedCarriers, LinearLayout carrierContainer) {
        for (int i = 0; i < carriersArray.length; i++) {
            View itemView = View.inflate(activity, R.layout.layout_items, null);

            TextView tv = (TextView) itemView.findViewById(R.id.item_title);
            CheckBox cb = (CheckBox) itemView.findViewById(R.id.item_check_box);

            // The state is set before the listener is attached, so restoring it neither changes
            // the set nor logs an event.
            if (selectedCarriers.contains(carriersArray[i]))
                cb.setChecked(true);
            else
                cb.setChecked(false);

            cb.setOnCheckedChangeListener(new CarrierCheckedListener(this, selectedCarriers, carriersArray, i));

            tv.setText(carriersArray[i]);
            carrierContainer.addView(itemView);
        }
    }

    /**
     * Builds the package rows in the same way as the carrier rows, but uses
     * PackageCheckedListener, which does not log analytics.
     */
    private void addPackageCheckboxes(Activity activity, final String[] packagesArray, final Set<String> selectedPackages, LinearLayout packagesContainer) {
        for (int j = 0; j < packagesArray.length; j++) {
            View itemView = View.inflate(activity, R.layout.layout_items, null);

            TextView tv = (TextView) itemView.findViewById(R.id.item_title);
            CheckBox cb = (CheckBox) itemView.findViewById(R.id.item_check_box);

            tv.setText(packagesArray[j]);

            if (selectedPackages.contains(packagesArray[j]))
                cb.setChecked(true);
            else
                cb.setChecked(false);

            cb.setOnCheckedChangeListener(new PackageCheckedListener(this, selectedPackages, packagesArray, j));

            packagesContainer.addView(itemView);
        }
    }

    /**
     * The sorted sets fix the row order. They are copied into ArrayLists because the Bundle stores
     * string lists as ArrayList.
     */
    public static FilterDialogFragment newInstance(Activity activity, SortedSet<String> carriers, SortedSet<String> packages) {
        FilterDialogFragment fragment = new FilterDialogFragment();

        Bundle arguments = new Bundle();
        arguments.putStringArrayList("_carriers_filter", new ArrayList<>(carriers));
        arguments.putStringArrayList("_packages_filter", new ArrayList<>(packages));
        fragment.setArguments(arguments);

        return fragment;
    }

    /**
     * Returns true until something is stored under selected_carriers, either by
     * saveDefaultCarriers or by the OK button.
     */
    public static boolean isFirstRun(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        return !preferences.contains("selected_carriers");
    }

    /**
     * Stores a selected-carrier set of at most one name, taken from the device carrier name. Once
     * saved, even an empty set, isFirstRun returns false.
     */
    public static void saveDefaultCarriers(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        Set<String> defaults = new HashSet<>();

        String carrierName = TelephonyUtils.getCarrierName(context);
        try {
            // Keeps the part after the first hyphen, lowercased: "ab-Cell" becomes "cell" and
            // "ab-cd-ef" becomes "cd". With no hyphen, index 1 is out of range, so the catch logs
            // the name and leaves it whole.
            carrierName = (carrierName.split("-")[1]).toLowerCase(Locale.US);
        } catch (Exception e) {
            Log.e(TAG, carrierName);
        }
        // Only the first letter is upper-cased, so "cell" is stored as "Cell". A null or empty
        // name leaves the set empty.
        if (carrierName != null && !carrierName.isEmpty()) {
            String name = carrierName.toLowerCase(Locale.US);
            defaults.add(Character.toUpperCase(name.charAt(0)) + name.substring(1));
        }

        // commit writes synchronously, so isFirstRun sees the key as soon as this returns.
        preferences.edit().putStringSet("selected_carriers", defaults).commit();
    }
}
