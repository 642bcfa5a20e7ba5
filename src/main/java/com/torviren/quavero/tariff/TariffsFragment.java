/*
 * Shows an estimated bill for each saved tariff over the current billing cycle, computed from
 * call, SMS and mobile data usage recorded in the app's usage database. A loader runs four queries
 * whose cursors arrive together in onLoadFinished, where each tariff row is priced against the
 * same usage and turned into a TariffBill for the list adapter. Long-pressing a row starts a
 * contextual action mode for multi-select deletion. Deleted rows leave the adapter at once, but
 * the database rows are only removed when the undo bar commits the token, through a background
 * task that then reloads the bills.
 */
package com.torviren.quavero.tariff;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.provider.CallLog;
import android.provider.Telephony;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Checkable;
import android.widget.ListView;
import android.widget.TextView;

import com.torviren.quavero.CursorListLoader;
import com.torviren.quavero.DataRange;
import com.torviren.quavero.R;
import com.torviren.quavero.database.TariffsTable;
import com.torviren.quavero.database.DbTable;
import com.torviren.quavero.database.JoinType;
import com.torviren.quavero.database.UsageDatabase;
import com.torviren.quavero.tariff.TariffsFragment.TariffsBillAdapter.TariffBill;
import com.torviren.quavero.tariff.TariffsFragment.TariffsBillAdapter.ToDelete;
import com.torviren.quavero.util.IntentLauncher;
import com.torviren.quavero.util.MiscUtils;
import com.torviren.quavero.util.SqlSelectBuilder;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * A fragment listing the estimated bill of each tariff for the current billing cycle.
 */
public class TariffsFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor[]>,
        UndoBarController.UndoListener {

    /**
     * Part of the loader id hash, so this fragment's ids differ from other screens that hash the
     * same preference and cycle values.
     */
    private static final String ClASS_TAG = "TariffsFragment";
    /**
     * Request code passed when the options menu opens the editor for a new tariff (id -1).
     */
    static final int NEW_TARIFF_REQUEST = 1;

    TariffsBillAdapter mBillAdapter;
    /**
     * Created in onViewCreated around the undo bar view and used from onActivityCreated on, so it
     * is never null once the list is shown.
     */
    UndoBarController mUndoBarController;
	/**
	 * Inflated once per view creation and reused as the action view of every action mode, which is
	 * why updateCheckedCount can set its text even before a mode exists.
	 */
	TextView mActioModeTextView;
	/**
	 * Non-null only while the contextual action mode is active; row clicks and long presses branch
	 * on it, and ModeCallback clears it when the mode ends.
	 */
	ActionMode mMode;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so onCreateOptionsMenu is called and the "new tariff" item appears.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// No parent is given because the view is later attached to the action mode menu item, not
		// to this fragment's layout.
		mActioModeTextView = (TextView)inflater.inflate(R.layout.context_action_mode_textview, null);
        return inflater.inflate(R.layout.fragment_tariffs, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mUndoBarController = new UndoBarController(view.findViewById(R.id.undobar), this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapter must be set before the loader starts, since onLoadFinished and onLoaderReset
        // write straight into mBillAdapter.
        mBillAdapter = new TariffsBillAdapter(getActivity());
        setListAdapter(mBillAdapter);
        // No saved state is handed to the loader; bills are always recomputed from the database.
        initLoader(null, this);
		// A long press only starts selection when no action mode is running; inside the mode, taps
		// toggle rows through onListItemClick instead, and returning false lets the list handle
		// the press normally.
		getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(final AdapterView<?> adapterView, View view, int
					position, long id) {
				if (mMode == null) {
					// Multiple choice is switched on only for the duration of the mode;
					// ModeCallback.onDestroyActionMode sets it back to none.
					getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
					getListView().setItemChecked(position, true);
					mMode = ((AppCompatActivity) getActivity())
							.startSupportActionMode(new ModeCallback(TariffsFragment.this));
					updateCheckedCount();
					return true;
				}
				return false;
			}
		});
		getListView().setLongClickable(true);
        // Restored after the list and adapter exist so a pending undo can still act on the
        // adapter.
        mUndoBarController.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mUndoBarController.onSaveInstanceState(outState);
    }

    @Override
    public void onPause() {
        // When the activity is finishing, pending deletions are committed now, because the undo
        // bar will not get another chance to time out.
        if (getActivity().isFinishing()) {
            mUndoBarController.performDeletion();
        }
        super.onPause();
    }

	@Override
	public void onResume() {
		super.onResume();
		// After a configuration change the list keeps its checked positions but the action mode is
		// gone, so it is started again to keep selection and menu in step.
		if (getCheckedItemsCount() > 0 && mMode == null) {
			mMode = ((AppCompatActivity) getActivity())
					.startSupportActionMode(new ModeCallback(TariffsFragment.this));
			updateCheckedCount();
		}
	}

	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * Builds the loader id from both charge-only preferences and the billing cycle start, so a
     * change to any of them yields a new id and a fresh loader rather than stale results. An id
     * that already has a loader is restarted, which is how RowDeleteTask forces the bills to be
     * recomputed after a delete.
     */
    final void initLoader(final Bundle savedInstanceState, final LoaderManager.LoaderCallbacks<Cursor[]> callbacks) {
        final boolean outgoingCallsChargeOnly = PreferenceManager.getDefaultSharedPreferences(getActivity())
                .getBoolean("outgoing_calls_charge_only", false);
        final boolean sentSmsChargeOnly = PreferenceManager.getDefaultSharedPreferences(getActivity())
                .getBoolean("sent_sms_charge_only", false);
        final Calendar c = DataRange.getBillingCycleCalendar(getActivity());
        final int loaderId = MiscUtils.hashOf(outgoingCallsChargeOnly, sentSmsChargeOnly,
                c.getTimeInMillis(), ClASS_TAG);
		final LoaderManager loaderManager = getLoaderManager();
		Loader<Cursor[]> loader = loaderManager.getLoader(loaderId);
        if (loader != null) {
            loaderManager.restartLoader(loaderId, savedInstanceState, callbacks);
        } else {
            loaderManager.initLoader(loaderId, savedInstanceState, callbacks);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.fragment_tariffs, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.menu_new:
                IntentLauncher.launchEditTariff(this, -1L, NEW_TARIFF_REQUEST);
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public Loader<Cursor[]> onCreateLoader(final int id, final Bundle args) {
        // The same preferences and cycle start are read again here, so the queries match the
        // values that were hashed into the loader id.
        final boolean outgoingCallsChargeOnly = PreferenceManager.getDefaultSharedPreferences(getActivity())
                .getBoolean("outgoing_calls_charge_only", false);
        final boolean sentSmsChargeOnly = PreferenceManager.getDefaultSharedPreferences(getActivity())
                .getBoolean("sent_sms_charge_only", false);

        final Calendar c = DataRange.getBillingCycleCalendar(getActivity());

        final UsageDatabase db = UsageDatabase.getInstance(getActivity());
        // Calls are left-joined to the friends-and-family table on normalized_number so each call
        // row carries a tariff_id. Calls with no match get a null tariff_id, which getLong reads
        // as 0 further down.
        final DbTable aliasedCallsTable = db.callsTable.alias(
                String.format("%s %s (%s) USING (%s)",
                        db.callsTable,
                        JoinType.LEFT_JOIN,
                        db.summaryTable.fnfTable.getTableName(),
                        "normalized_number"));
        // Only calls with a positive duration from the cycle start on are selected, ordered by
        // date; the pricing loop relies on this order when it uses up free minutes on the earliest
        // calls first.
        final SqlSelectBuilder call = SqlSelectBuilder.create()
                .addColumn("date")
                .addColumn("normalized_number")
                .addColumn("carrier_name")
                .addColumn("duration")
                .addColumn("tariff_id")
                .fromTable(aliasedCallsTable)
                .whereGreaterOrEqual("date", c.getTimeInMillis()).and()
                .whereGreaterThan("duration", 0).orderByRaw("date");
        // With "outgoing_calls_charge_only" set, incoming calls are left out and so cost nothing
        // on any tariff.
        if (outgoingCallsChargeOnly) {
            call.and().whereEquals("type", CallLog.Calls.OUTGOING_TYPE);
        }
        // Only row ids are selected because the bill uses nothing but the number of matching
        // messages.
        final SqlSelectBuilder sms = SqlSelectBuilder.create()
                .addColumn("_id")
                .fromTable(db.smsTable)
                .whereGreaterOrEqual("date", c.getTimeInMillis());
        // The grouping keeps the OR between sent and inbox types from escaping the date condition;
        // without it, inbox messages from before the cycle would also match.
        if (sentSmsChargeOnly) {
            sms.and().whereEquals("type", Telephony.Sms.MESSAGE_TYPE_SENT);
        } else {
            sms.and()
                    .openGroup().whereEquals("type", Telephony.Sms.MESSAGE_TYPE_SENT)
                    .or().whereEquals("type", Telephony.Sms.MESSAGE_TYPE_INBOX)
                    .closeGroup();
        }
        // Per-sample transmitted and received byte counts since the cycle start; onLoadFinished
        // sums both directions.
        final SqlSelectBuilder gprs = SqlSelectBuilder.create()
                .selectColumns(new String[]{"mobile_bytes_tx"})
                .addColumn("mobile_bytes_rx")
                .fromTable(db.mobileBytesTable)
                .whereGreaterOrEqual("date", c.getTimeInMillis());
        final SqlSelectBuilder tariff = SqlSelectBuilder.create()
                .addColumn("*")
                .fromTable(db.summaryTable)
                .orderByRaw("package_name");
        // The argument order fixes the cursor array order read in onLoadFinished: tariff at 0, sms
        // at 1, call at 2, gprs at 3.
        return new CursorListLoader(getActivity(), tariff, sms, call, gprs);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
		if (mMode == null) {
			final TariffBill bill = (TariffBill) mBillAdapter.getItem(position);
			IntentLauncher.launchEditTariff(this, bill.id, 0);
		} else {
			// Scans until the first checked position; false entries are positions that were
			// checked and then unchecked.
			boolean hasChecked = false;
			final SparseBooleanArray sparseBooleanArray = getListView()
					.getCheckedItemPositions();
			if (sparseBooleanArray != null) {
				for (int i = 0; i < sparseBooleanArray.size() && !hasChecked; i++) {
					hasChecked = sparseBooleanArray.valueAt(i);
				}
			}
			// Update the number of checked items.
			updateCheckedCount();
			// Ends the mode once nothing is left checked, which also resets the list to no-choice
			// mode through ModeCallback.
			if (hasChecked) {
				if (mMode == null) {
					mMode = ((AppCompatActivity) getActivity()).
							startSupportActionMode(new ModeCallback(this));
				}
			} else {
				// Everything has been unchecked, end the action mode.
				if (mMode != null) {
					mMode.finish();
				}
			}
		}
    }

	/**
	 * Uses the "item_selected" format string with the current count of true entries from the
	 * list's checked positions.
	 */
	final void updateCheckedCount() {
		mActioModeTextView.setText(getString(R.string.item_selected, getCheckedItemsCount()));
	}

	/**
	 * Counts only true values, since the sparse array keeps entries for positions that have been
	 * unchecked; returns 0 when the list has no checked state at all.
	 */
	private int getCheckedItemsCount() {
		int checkedItemsCount = 0;
		final SparseBooleanArray sparseBooleanArray = getListView().getCheckedItemPositions();
		if (sparseBooleanArray != null) {
			for (int i = 0; i < sparseBooleanArray.size(); i++) {
				if (sparseBooleanArray.valueAt(i)) {
					checkedItemsCount++;
				}
			}
		}
		return checkedItemsCount;
	}

    @Override
    public void onLoadFinished(Loader<Cursor[]> loader, Cursor[] data) {
        final String currencySign = PreferenceManager.getDefaultSharedPreferences(getActivity())
                .getString("currency", "$");

        // Indexes follow the argument order given to CursorListLoader in onCreateLoader.
        final Cursor tariffCursor = data[0];
        final Cursor smsCursor = data[1];
        final Cursor callCursor = data[2];
        final Cursor gprsCursor = data[3];
        // Resets the position first because the same cursors can be delivered again, for example
        // after a configuration change.
        tariffCursor.moveToPosition(-1);
        if (!tariffCursor.moveToFirst()) {
            mBillAdapter.setBills(new ArrayList<TariffBill>());
        } else {
            // Used only to split each call date into hour of day and weekday in the device's
            // default time zone.
            final Calendar c = Calendar.getInstance(Locale.US);
            // Running totals for the tariff being priced; they are zeroed at the bottom of the
            // loop so one tariff's charges cannot carry into the next.
            float totalCallsInHundredths = 0;
            float smsTotal = 0;
            float gprsTotal = 0;

            // Lower-cased so the later comparison with each call's lower-cased carrier name is
            // case-insensitive. An empty preference never counts as a same-network match, because
            // empty carrier names are rejected before comparing.
            final String networkProvider = PreferenceManager.getDefaultSharedPreferences(getActivity())
                    .getString("network_provider", "")
                    .toLowerCase(Locale.US);

            final List<TariffBill> tariffBills = new ArrayList<TariffBill>();
            // Every tariff is priced against the same SMS, data and call cursors, giving one bill
            // per tariff for the same usage.
            while (!tariffCursor.isAfterLast()) {
                final String name = tariffCursor.getString(tariffCursor.getColumnIndex(
                        "package_name"));

                // The stored value is converted by TariffsTable.fromHundredths and truncated to a
                // whole message count.
                final int freeSms = (int)TariffsTable.fromHundredths(tariffCursor.getInt(tariffCursor
                        .getColumnIndex("package_free_sms")));
                // Only messages beyond the free allowance are charged; for example 120 messages
                // with 100 free charges 20 at the per-SMS rate, while 80 messages leave smsTotal
                // at 0.
                final int smsChargeable = smsCursor.getCount() - freeSms;
                if (smsChargeable > 0) {
                    final float sms = TariffsTable.fromHundredths(tariffCursor.getInt(tariffCursor
                            .getColumnIndex("package_sms")));
                    smsTotal = smsChargeable * sms;
                }
                float thisTariffTotal = smsTotal;

                // data
                final int freeGprs = (int)TariffsTable.fromHundredths(tariffCursor.getInt(tariffCursor
                        .getColumnIndex("package_free_gprs")));
                // The data cursor is rewound and summed again for each tariff; only the free
                // allowance and rate differ between tariffs.
                float transferredDataInBytes = 0;
                if (gprsCursor.moveToFirst()) {
                    while (!gprsCursor.isAfterLast()) {
                        final int tx = gprsCursor.getInt(gprsCursor
                                .getColumnIndex("mobile_bytes_tx"));
                        final int rx = gprsCursor.getInt(gprsCursor
                                .getColumnIndex("mobile_bytes_rx"));
                        transferredDataInBytes += tx + rx;
                        gprsCursor.moveToNext();
                    }
                }
                // bytes rounded up to whole megabytes
                final int transferredDataInMb = (int)(
                        (transferredDataInBytes + 1048575F) / 1048576F)
                                - freeGprs;
                // Usage at or under the free allowance gives a zero result or less and leaves
                // gprsTotal at 0. Example: 1,048,577 bytes rounds up to 2 MB; with 1 MB free, 1 MB
                // is charged at the package_gprs rate.
                if (transferredDataInMb > 0) {
                    gprsTotal = transferredDataInMb * TariffsTable.fromHundredths(tariffCursor
                            .getInt(tariffCursor
                                    .getColumnIndex("package_gprs")));
                }
                thisTariffTotal += gprsTotal;

                // With no calls in the cycle this block is skipped and the calls charge stays 0.
                if (callCursor.moveToFirst()) {
                    int consumedMinutes = 0;

                    final int freeMinutes = (int)TariffsTable.fromHundredths(tariffCursor.getInt(tariffCursor
                            .getColumnIndex("package_free_minutes")));
                    boolean freeMinutesEnded = false;

                    // Length in seconds of one charging unit; each call is billed in whole units
                    // of this length.
                    final int pulse = (int)TariffsTable.fromHundredths(tariffCursor
                            .getInt(tariffCursor.getColumnIndexOrThrow(
                                    "call_charging_pulse")));
					float calls = 0;
					// A pulse of 0 or less skips all call pricing and leaves the calls charge at
					// 0.
					if (pulse > 0) {
						do {
							// Rounds the duration up to whole pulses; with a 60 second pulse a 61
							// second call is (61 + 59) / 60 = 2 units and a 60 second call is 1.
							int minutes = (callCursor.getInt(callCursor
									.getColumnIndex("duration")) + pulse - 1)
									/ pulse;
							// Free minutes are used up by calls in date order. Example with 5 free
							// units: a 3 unit call brings the sum to 3 and is free; a following 4
							// unit call brings it to 7, so 7 - 5 = 2 units are charged and every
							// later call is charged in full.
							if (!freeMinutesEnded) {
								consumedMinutes += minutes;
								// A continue in a do-while jumps to the loop condition, so skipped
								// calls still advance the cursor through moveToNext.
								if (consumedMinutes >= freeMinutes) {
									freeMinutesEnded = true;
									minutes = consumedMinutes - freeMinutes;
									if (minutes <= 0) {
										freeMinutesEnded = true;
										continue;
									}
								} else {
									continue;
								}
							}
							// A tariff_id equal to this tariff's id means the number is on its
							// friends-and-family list. That call is charged the friends-and-family
							// rate whatever the day, hour or network.
							if (callCursor.getLong(callCursor
									.getColumnIndex("tariff_id")) == tariffCursor.getLong(tariffCursor.getColumnIndex("_id"))) {
								// friends and family
								calls += minutes * TariffsTable.fromHundredths(tariffCursor.getInt(tariffCursor
										.getColumnIndex("pacakge_friends_and_family")));
								continue;
							}
							// Weekday and hour come from the call's start time only; a call
							// crossing the peak boundary is priced entirely at its starting rate.
							c.setTimeInMillis(callCursor.getLong(callCursor
									.getColumnIndex("date")));
							final int hour = c.get(Calendar.HOUR_OF_DAY);
							final String cn = callCursor.getString(callCursor
									.getColumnIndex("carrier_name"));
							final String carrierName = TextUtils.isEmpty(cn) ? "" : cn.toLowerCase
									(Locale.US);

							// Saturday and Sunday calls always use an off-peak rate, chosen only
							// by whether the carrier matches the configured network provider.
							final int day = c.get(Calendar.DAY_OF_WEEK);
							if (day == Calendar.SUNDAY || day == Calendar.SATURDAY) {
								if (!TextUtils.isEmpty(carrierName)
										&& carrierName.equals(networkProvider)) {
									calls += minutes * TariffsTable.fromHundredths(tariffCursor.getInt
											(tariffCursor.getColumnIndex
													("package_off_peak_hours_same_network")));
								} else {
									calls += minutes * TariffsTable.fromHundredths(tariffCursor
                                            .getInt(tariffCursor
                                                    .getColumnIndex
                                                            ("package_off_peak_hours_other_network")));
								}
								continue;
							}
							if (!TextUtils.isEmpty(carrierName)
									&& carrierName.equals(networkProvider)) {
								// Peak covers hours 9 through 20; a call starting at 21:00 or
								// before 09:00 uses the off-peak rate.
								if (hour >= 9 && hour < 21) {
									calls += minutes * TariffsTable.fromHundredths(tariffCursor.getInt
											(tariffCursor.getColumnIndex
													("package_peak_hours_same_network")));
								} else {
									calls += minutes * TariffsTable.fromHundredths(tariffCursor.getInt
											(tariffCursor.getColumnIndex
													("package_off_peak_hours_same_network")));
								}
							} else {
								if (hour >= 9 && hour < 21) {
									calls += minutes * TariffsTable.fromHundredths(tariffCursor.getInt
                                            (tariffCursor.getColumnIndex
                                                    ("package_peak_hours_other_network")));
								} else {
									calls += minutes * TariffsTable.fromHundredths(tariffCursor.getInt
                                            (tariffCursor.getColumnIndex
                                                    ("package_off_peak_hours_other_network")));
								}
							}
						} while (callCursor.moveToNext());
					}
					// Assigned rather than added, since the value is already the full calls charge
					// for this tariff.
					totalCallsInHundredths = calls;
                }

                thisTariffTotal += totalCallsInHundredths;

                final float lineRent = TariffsTable.fromHundredths(tariffCursor.getInt(tariffCursor
                        .getColumnIndex("line_rent")));
                thisTariffTotal += lineRent;

                // taxes
                final float federalExciseDutyPercentage = TariffsTable.fromHundredths(tariffCursor
                        .getInt(tariffCursor.getColumnIndex(
                                "tax_federal_excise_duty")));
                // Both taxes are percentages of the same pre-tax subtotal, so they do not
                // compound: at 10% duty and 5% withholding on 50.00 the tax is 5.00 + 2.50 = 7.50,
                // giving 57.50.
                final float federalExciseDuty = (federalExciseDutyPercentage / 100) * thisTariffTotal;
                final float withholdingPercentage = TariffsTable.fromHundredths(tariffCursor.getInt(tariffCursor
                        .getColumnIndex("tax_withholding")));
                final float withholding = (withholdingPercentage / 100) * thisTariffTotal;
                final float taxAmount = federalExciseDuty + withholding;

                // Line rent is part of the subtotal the taxes were worked out on, so it is taxed
                // as well.
                thisTariffTotal += taxAmount;

                // Formatted with the US locale so the decimal separator is always a dot, whatever
                // the device locale.
                final String total = String.format(Locale.US, "%.2f", thisTariffTotal);
                final String callsCharge = String.format(Locale.US, "%.2f", totalCallsInHundredths);
                final String smsCharge = String.format(Locale.US, "%.2f", smsTotal);
                final String gprsCharge = String.format(Locale.US, "%.2f", gprsTotal);
                final String lineRentCharge = String.format(Locale.US, "%.2f", lineRent);
                final String taxAmountCharge = String.format(Locale.US, "%.2f", taxAmount);

                // The tariff's row id travels with the bill so clicks can open the editor and
                // deletions can remove the database row.
                final long id = tariffCursor.getLong(tariffCursor
                        .getColumnIndex("_id"));
                tariffBills.add(new TariffBill(id, total, callsCharge, smsCharge, gprsCharge,
                        lineRentCharge, taxAmountCharge, name, currencySign));
                tariffCursor.moveToNext();
				// Cleared after the bill is built; smsTotal and gprsTotal are only assigned when
				// usage exceeds the allowance, so without this reset a tariff could show the
				// previous tariff's charges.
				totalCallsInHundredths = 0;
				smsTotal = 0;
				gprsTotal = 0;
            }
            mBillAdapter.setBills(tariffBills);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor[]> loader) {
        // Drops the bills so the adapter holds nothing built from the loader's closed cursors.
        mBillAdapter.setBills(new ArrayList<TariffBill>());
    }

    @Override
    public void onUndo(Parcelable token) {
        // The adapter can be missing if undo fires before onActivityCreated has run.
        if (mBillAdapter != null && token != null) {
            mBillAdapter.undoDelete(token);
        }
    }

    @Override
    public void onPerformDelete(Parcelable token) {
        if (token != null) {
            final ToDelete toDelete = (ToDelete)token;
            // Only ids are needed for the database delete; the display strings in each bill are
            // ignored here.
            final Long[] ids = new Long[toDelete.toDelete.size()];
            int i = 0;
            for (TariffBill bill : toDelete.toDelete) {
                ids[i++] = bill.id;
            }
            // The delete runs off the main thread, and the task reloads the list only if rows were
            // actually removed.
            new RowDeleteTask(this, getActivity()).execute(ids);
        }
    }

    /**
     * Static nested class holding an explicit fragment reference; it shows the selection count as
     * an always-visible action view and handles the delete action.
     */
    static final class ModeCallback implements ActionMode.Callback {

	    final TariffsFragment fragment;

	    ModeCallback(TariffsFragment fragment) {
		    this.fragment = fragment;
	    }

	    @Override
	    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		    final MenuInflater inflater = fragment.getActivity().getMenuInflater();
		    // The title is never shown because the item's action view replaces it with
		    // mActioModeTextView.
		    menu.add(Menu.NONE, Menu.NONE, Menu.NONE, "custom")
				    .setActionView(fragment.mActioModeTextView)
				    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		    inflater.inflate(R.menu.fragment_tariffs_context_bar, menu);
		    return true;
	    }

	    @Override
	    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		    // Returning false reports the menu as unchanged, since it never varies during a mode.
		    return false;
	    }

	    @Override
	    public void onDestroyActionMode(ActionMode mode) {
		    final ListView listView = fragment.getListView();
		    // Leaving choice mode and clearing choices returns the list to plain click behaviour;
		    // visible rows that implement Checkable are also unchecked so their checked look goes
		    // away at once.
		    listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
		    for (int i = 0; i < listView.getChildCount(); ++i) {
			    final View view = listView.getChildAt(i);
			    if (view instanceof Checkable) {
				    ((Checkable) view).setChecked(false);
			    }
		    }
		    listView.clearChoices();
		    // Only clears the fragment's reference when this is the current mode, so a late
		    // destroy of an older mode cannot drop a newer one.
		    if (mode == fragment.mMode) {
			    fragment.mMode = null;
		    }
	    }

	    @Override
	    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		    boolean isHandled = false;
		    // Relies on the adapter's stable ids; the ids returned are tariff row ids, not list
		    // positions.
		    final long[] checkedItemIds = fragment.getListView().getCheckedItemIds();
		    switch (item.getItemId()) {
			    case R.id.menu_action_delete:
				    if (checkedItemIds.length > 0) {
					    // Merges with any deletion still pending in the undo bar, so a second
					    // delete before the first is committed adds to the same token and one undo
					    // restores both groups.
					    ToDelete toDelete = (ToDelete) fragment.mUndoBarController.getUndoToken();
					    int tempSize = 0;
					    if (toDelete != null) {
						    tempSize = toDelete.toDelete.size();
					    } else {
						    toDelete = new ToDelete();
					    }
					    // The shown count is the earlier pending total plus this selection; for
					    // example 2 pending and 3 newly checked shows 5.
					    tempSize += checkedItemIds.length;
					    fragment.mUndoBarController.showUndoBar(false,
							    fragment.getString(R.string.item_deleted, tempSize),
							    fragment.mBillAdapter.delete(toDelete, checkedItemIds));
					    mode.finish();
				    }
				    isHandled = true;
				    break;
		    }
		    return isHandled;
	    }
    }

    /**
     * Removes the given tariff rows and, when the delete count returned is above 0, restarts the
     * fragment's loader so the bills are recomputed from what remains.
     */
    static class RowDeleteTask extends AsyncTask<Long, Void, Integer> {

	    final TariffsFragment fragment;
	    private final Context mContext;

	    public RowDeleteTask(TariffsFragment fragment, Context context) {
		    this.fragment = fragment;
		    this.mContext = context;
	    }

        @Override
        protected Integer doInBackground(Long ... ids) {
            // Unboxes the AsyncTask's Long varargs into the long array that deleteTariffs takes.
            final long[] l = new long[ids.length];
            for (int i = 0; i < ids.length; i++) {
                l[i] = ids[i];
            }
            return UsageDatabase.getInstance(mContext).summaryTable.deleteTariffs(l);
        }

        @Override
        protected void onPostExecute(Integer integer) {
            super.onPostExecute(integer);
            // Skips the reload when nothing was deleted or the fragment has been detached, since
            // initLoader needs the fragment's activity and loader manager.
            if (integer > 0 && fragment.isAdded()) {
                fragment.initLoader(null, fragment);
            }
        }
    }

    /**
     * Holds the bills shown in the list; rows are sorted by tariff name, and ids are the tariff
     * row ids so checked ids map back to tariffs.
     */
    public static class TariffsBillAdapter extends BaseAdapter {
        private List<TariffBill> mBills = new ArrayList<TariffBill>();
        private final LayoutInflater mInflater;

        public TariffsBillAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        public void setBills(List<TariffBill> bills) {
            mBills = bills;
            // Sorted here by name because the loader's order is replaced, and undoDelete re-sorts
            // after adding bills back at the end of the list.
            resort();
            notifyDataSetChanged();
        }

        private void resort() {
            Collections.sort(mBills, new Comparator<TariffBill>() {
                @Override
                public int compare(TariffBill lhs, TariffBill rhs) {
                    return lhs.name.compareTo(rhs.name);
                }
            });
        }

        @Override
        public int getCount() {
            return mBills.size();
        }

        @Override
        public Object getItem(int position) {
            return mBills.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Positions past the end return -1 instead of throwing.
            return position > mBills.size() - 1 ? -1 : mBills.get(position).id;
        }

        @Override
        public boolean hasStableIds() {
            // Stable ids are required for ListView.getCheckedItemIds to return anything, which the
            // delete action depends on.
            return true;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // Only a fresh view gets a holder; a recycled view already carries one in its tag.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.row_tariff_bills, parent, false);
                // the holder sets itself as the view's tag
                new ViewHolder(convertView);
            }
            viewHolder = (ViewHolder)convertView.getTag();
            final TariffBill tariffBill = mBills.get(position);
            viewHolder.bill.setText(tariffBill.bill);
            viewHolder.callsBill.setText(tariffBill.callsBill);
            viewHolder.smsBill.setText(tariffBill.smsBill);
            viewHolder.gprsBill.setText(tariffBill.gprsBill);
            viewHolder.lineRent.setText(tariffBill.lineRent);
            viewHolder.taxes.setText(tariffBill.taxes);

            viewHolder.name.setText(tariffBill.name);
            viewHolder.sign.setText(tariffBill.sign);
            return convertView;
        }

        public Parcelable delete(long...ids) {
            return delete(new ToDelete(), ids);
        }

        /**
         * Adds each bill whose id is found to the given token, keeping bills already in it, then
         * removes every bill in the token from the list. Ids with no matching bill are ignored.
         * removeAll compares with equals, which TariffBill does not override, so only the same
         * instances held by the list are removed.
         */
        public Parcelable delete(ToDelete toDelete, long...ids) {
            for (long id : ids) {
                for (TariffBill tariffBill : mBills) {
                    if (tariffBill.id == id) {
                        toDelete.add(tariffBill);
                        break;
                    }
                }
            }
            // remove from list
            synchronized (mBills) {
                // Removes every bill in the token, including ones from an earlier merged deletion
                // that are already gone, which leaves the list unchanged for those.
                mBills.removeAll(toDelete.toDelete);
            }
            notifyDataSetChanged();
            return toDelete;
        }

        /**
         * Puts every bill from the token back into the list; the instances can be new ones rebuilt
         * from a parcel after state restore.
         */
        public void undoDelete(Parcelable parcelable) {
            final ToDelete toDelete = (ToDelete)parcelable;
            synchronized (mBills) {
                mBills.addAll(toDelete.toDelete);
            }
            resort();
            notifyDataSetChanged();
        }

        /**
         * Immutable, display-ready bill for one tariff: all amounts are already formatted strings,
         * along with the tariff's row id, name and currency sign.
         */
        public static class TariffBill implements Parcelable {
            public final long id;
            public final String bill;
            public final String callsBill;
            public final String smsBill;
            public final String gprsBill;
            public final String lineRent;
            public final String taxes;
            public final String name;
            public final String sign;

            public TariffBill(long id, String bill, String callsBill, String smsBill, String gprsBill,
                    String lineRent, String taxes, String name, String sign) {
                this.id = id;
                this.bill = bill;
                this.callsBill = callsBill;
                this.smsBill = smsBill;
                this.gprsBill = gprsBill;
                this.lineRent = lineRent;
                this.taxes = taxes;
                this.name = name;
                this.sign = sign;
            }

            @Override
            public String toString() {
                return "id:" + id;
            }

            /**
             * Lets the bills inside a ToDelete token be saved in the undo bar's instance state and
             * rebuilt afterwards.
             */
            public static final Creator<TariffBill> CREATOR = new Creator<TariffBill>() {
                @Override
                public TariffBill createFromParcel(Parcel in) {
                    return new TariffBill(in);
                }

                @Override
                public TariffBill[] newArray(int size) {
                    return new TariffBill[size];
                }
            };

            /**
             * Reads the fields in exactly the order writeToParcel writes them; changing one order
             * without the other mixes up the fields.
             */
            protected TariffBill(Parcel in) {
                id = in.readLong();
                bill = in.readString();
                callsBill = in.readString();
                smsBill = in.readString();
                gprsBill = in.readString();
                lineRent = in.readString();
                taxes = in.readString();
                name = in.readString();
                sign = in.readString();
            }

            @Override
            public int describeContents() {
                return 0;
            }

            @Override
            public void writeToParcel(Parcel dest, int flags) {
                dest.writeLong(id);
                dest.writeString(bill);
                dest.writeString(callsBill);
                dest.writeString(smsBill);
                dest.writeString(gprsBill);
                dest.writeString(lineRent);
                dest.writeString(taxes);
                dest.writeString(name);
                dest.writeString(sign);
            }
        }

        /**
         * Undo token listing the bills removed from the adapter and not yet deleted from the
         * database; it is parcelable so a pending deletion survives a configuration change.
         */
        public static class ToDelete implements Parcelable {
            List<TariffBill> toDelete = new ArrayList<TariffBill>();
            public ToDelete() {}

            public void add(TariffBill tariffBill) {
                toDelete.add(tariffBill);
            }

            protected ToDelete(Parcel in) {
                // Fills the list created by the field initializer, using TariffBill's class loader
                // so its CREATOR can be found.
                in.readList(toDelete, TariffBill.class.getClassLoader());
            }

            public static final Creator<ToDelete> CREATOR = new Creator<ToDelete>() {
                @Override
                public ToDelete createFromParcel(Parcel in) {
                    return new ToDelete(in);
                }

                @Override
                public ToDelete[] newArray(int size) {
                    return new ToDelete[size];
                }
            };

            @Override
            public int describeContents() {
                return 0;
            }

            @Override
            public void writeToParcel(Parcel dest, int flags) {
                dest.writeList(toDelete);
            }
        }

        /**
         * Caches a row's text views so getView does not look them up on every bind.
         */
        public static class ViewHolder {
            public final TextView name;
            public final TextView bill;
            public final TextView callsBill;
            public final TextView smsBill;
            public final TextView gprsBill;
            public final TextView lineRent;
            public final TextView taxes;
            public final TextView sign;

            public ViewHolder(View convertView) {
                name = (TextView)convertView.findViewById(R.id.name);
                bill = (TextView)convertView.findViewById(R.id.bill);
                callsBill = (TextView)convertView.findViewById(R.id.callsBill);
                smsBill = (TextView)convertView.findViewById(R.id.smsBill);
                gprsBill = (TextView)convertView.findViewById(R.id.gprsBill);
                lineRent = (TextView)convertView.findViewById(R.id.lineRent);
                taxes = (TextView)convertView.findViewById(R.id.taxes);
                sign = (TextView)convertView.findViewById(R.id.sign);
                // Storing the holder as the tag is what lets getView read it back from both fresh
                // and recycled views.
                convertView.setTag(this);
            }
        }
    }
}
