package com.torviren.quavero.tariff;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Used to handle changes in the preferences used by {@link MobileDataHandler}.
 * If mobile data usage is flagged as absent, a mobile data usage value is stored and
 * {@link MobileDataHandler#willAffectBill(Context)} returns true, the current calculations
 * are invalidated and recalculations are initiated.
 * If {@link MobileDataHandler#willAffectBill(Context)} returns false in that case, the function
 * simply calls {@link MobileDataHandler#updateDataInDb(Context)}.
 */
class TariffData$NoDataSharePrefsChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * The single registered listener. A non-null value means registration is active, so repeated
     * register calls add nothing.
     */
    private static TariffData$NoDataSharePrefsChangeListener instance;
    private final Context context;

    static void register(Context context) {
        if (instance == null) {
            instance = new TariffData$NoDataSharePrefsChangeListener(context);
            MobileDataHandler.getPreferences(context).registerOnSharedPreferenceChangeListener(instance);
        }
    }

    static void unregister(Context context) {
        if (instance != null) {
            MobileDataHandler.getPreferences(context).unregisterOnSharedPreferenceChangeListener(instance);
            instance = null;
        }
    }

    private TariffData$NoDataSharePrefsChangeListener(Context context) {
        // The application context is kept because this listener is held in a static field.
        this.context = context.getApplicationContext();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        boolean mobileDataSet = sharedPreferences.getBoolean("no_mobile_data_usage", false);
        boolean newValueSet = sharedPreferences.contains("mobile_data_usage");
        // This acts only when the absent flag is set and a usage value is stored, whichever key
        // changed. Any other change is ignored.
        if (mobileDataSet && newValueSet) {
            if (MobileDataHandler.willAffectBill(context)) {
                // Caches are cleared and saved bills are marked obsolete before loadModels runs,
                // so the reload starts after both steps.
                TariffData.shutdownAndClearCaches(context);
                TariffData.savedBillsObsoleted(context);
                TariffData.loadModels(context, 0, null);
            } else {
                MobileDataHandler.updateDataInDb(context);
            }
        }
    }
}
