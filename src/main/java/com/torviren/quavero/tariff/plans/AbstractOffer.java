/*
 * Decorates another package with an offer: most getters and storage hooks forward to the wrapped
 * package, while this class adds its own subscription code, name, subscription charge and
 * recurring charges on top. calculateAndStoreBills runs one bill type's entries through the
 * wrapped package's calculators merged with this offer's local ones. When a validity window
 * lapses, it resets that window and charges the recurring rate. It can stop early once the running
 * total passes the wrapped package's best amount. The running totals totalSubsCharges and
 * totalRecurrCharges live on the instance and only grow here, and results reach the wrapped
 * package through its store hooks.
 */
package com.torviren.quavero.tariff.plans;

import android.content.Context;
import android.text.TextUtils;
import android.util.SparseArray;

import com.torviren.quavero.tariff.BillCalculator;
import com.torviren.quavero.tariff.SubscriptionCode;
import com.torviren.quavero.tariff.billentries.BillEntry;
import com.torviren.quavero.tariff.billtypes.BillType;
import com.torviren.quavero.tariff.recur.DayBasedRecurringCharges;
import com.torviren.quavero.tariff.ui.PlansComparisonAdapter.Model.BillDetailsGroup;
import com.torviren.quavero.tariff.ui.PlansComparisonAdapter.Model.TariffDetailItem;
import com.torviren.quavero.tariff.validity.DayValidity;
import com.torviren.quavero.tariff.validity.DaysValidity;
import com.torviren.quavero.tariff.validity.MonthValidity;
import com.torviren.quavero.tariff.validity.Validity;
import com.torviren.quavero.util.DeepCopyable;
import com.google.gson.annotations.Expose;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ConcurrentHashMap;

public abstract class AbstractOffer extends AbstractPackage {

	@Expose
	protected List<String> parentPackages = new ArrayList<String>();

	@Expose
	protected String networkType;

	@Expose
	protected SubscriptionCode subscriptionCode;

	@Expose
	protected float subscriptionCharges;

	/**
	 * Set from the wrapped package's addTocareTaker result at the end of storeBillsRecurrCharges.
	 */
	protected boolean isApplied;

	private static final Map<String, AbstractOffer> instances = new ConcurrentHashMap<String, AbstractOffer>();

	/**
	 * The package being wrapped; nearly every getter and the whole bill calculation dereference
	 * it, so it has to be set through the constructor or setDecoratedPackage before use, and only
	 * getCarrier and getPackageType fall back to this object's own fields when it is null.
	 */
	protected AbstractPackage decoratedPackage;

	/**
	 * Running sums filled by chargeSubcriptionCharges and chargeRecurringCharges; their sum goes
	 * with the usage tax to isBestAmountExceed, and both go to addSubsAndRecurrCharges.
	 */
	protected float totalSubsCharges;

	protected float totalRecurrCharges;

	/**
	 * When true, calculateAndStoreBills never cancels early, and the flag is also passed on to
	 * addTocareTaker.
	 */
	protected boolean forceApply;

	protected AbstractOffer() {}


	public AbstractOffer(AbstractPackage decoratedPackage) {
		this.decoratedPackage = decoratedPackage;
	}

	/**
	 * Validity is deep-copied and the two lists go through deepCopyList, while subscriptionCode is
	 * assigned directly; decoratedPackage, description, parentPackages and the running totals are
	 * not carried over.
	 */
	public AbstractOffer(AbstractOffer aPackage) {
		this.packageType = aPackage.packageType;
		this.name = aPackage.name;
		this.url = aPackage.url;
		this.tax = aPackage.tax;
		this.currency = aPackage.currency;
		this.carrier = aPackage.carrier;
		this.iso = aPackage.iso;
		this.validity = (Validity) aPackage.validity.deepCopy();
		this.calculators = (List<BillCalculator>) deepCopyList(aPackage.calculators);
		this.recurring_charges = (List<DayBasedRecurringCharges>) deepCopyList(aPackage.recurring_charges);
		this.subscriptionCharges = aPackage.subscriptionCharges;
		this.networkType = aPackage.networkType;
		this.subscriptionCode = aPackage.subscriptionCode;
	}

	@Override
	public DeepCopyable deepCopy() {
		return null;
	}

	@Override
	public List<SubscriptionCode> getSubscriptionCodes() {
		// Appends this offer's code to the wrapped package's list, so a chain of offers over a
		// base package yields codes ordered from the innermost offer to the outermost.
		List<SubscriptionCode> subscriptionCodes = decoratedPackage.getSubscriptionCodes();
		subscriptionCodes.add(subscriptionCode);
		return subscriptionCodes;
	}

	public SubscriptionCode getSubscriptionCode() {
		return subscriptionCode;
	}


	public void setDecoratedPackage(AbstractPackage decoratedPackage) {
		this.decoratedPackage = decoratedPackage;
	}

	/**
	 * Replaces null strings with empty strings, a null validity with a DayValidity and null lists
	 * with empty lists; fields already set are left alone.
	 */
	public void initNullFields() {
		if(this.name == null) {
			this.name = "";
		}
		if(this.description == null) {
			this.description = "";
		}
		if(this.url == null) {
			this.url = "";
		}
		if(this.currency == null) {
			this.currency = "";
		}
		if(this.carrier == null) {
			this.carrier = "";
		}
		if(this.iso == null) {
			this.iso = "";
		}
		if(this.packageType == null) {
			this.packageType = "";
		}
		if(this.validity == null) {
			this.validity = new DayValidity();
		}
		if(this.calculators == null) {
			this.calculators = new ArrayList<BillCalculator>();
		}
		if(this.recurring_charges == null) {
			this.recurring_charges = new ArrayList<DayBasedRecurringCharges>();
		}

	}


	@Override
	protected List<BillCalculator> getTypeCalcs(BillType type) {

		// Only the wrapped package's calculators come from here; this offer's own calculators are
		// supplied separately through getLocalTypeCalcs.
		return this.decoratedPackage.getTypeCalcs(type);
	}

	@Override
	public List<String> getNamesList() {
		List<String> parentPackages;
		// Same appending pattern as getSubscriptionCodes: this offer's name is added after the
		// names returned by the wrapped package.
		parentPackages = this.decoratedPackage.getNamesList();
		parentPackages.add(name);
		return parentPackages;
	}

	/**
	 * Consulted only after the wrapped package reports the best amount exceeded and forceApply is
	 * false; returning true stops calculateAndStoreBills and clears the stored bills.
	 */
	protected abstract boolean shouldCancelCalculation();

	public void setForceApply(boolean forceApply) {
		this.forceApply = forceApply;
	}

	public boolean shouldForceApply() {
		return forceApply;
	}

	/**
	 * Null here, which mergeCalculaters and getCominedTypeCalcs treat as no local calculators; no
	 * local entry then carries a validity key.
	 */
	protected List<BillCalculator> getLocalTypeCalcs(BillType type) {
		return null;
	}

	/**
	 * Called once per calculateAndStoreBills run, before any entry is processed: adds the flat
	 * subscription charge and the first recurring rate.
	 */
	protected void chargeSubcriptionCharges(BillType type) {
		totalSubsCharges += subscriptionCharges;
		totalRecurrCharges += getRecurringCharges();
	}

	/**
	 * Called when a local calculator's validity window lapses: a nonzero rate is added to the
	 * recurring total, while a zero rate charges the subscription again, e.g. rate 0 with
	 * subscriptionCharges 50 adds 50 to totalSubsCharges.
	 */
	protected void chargeRecurringCharges(BillType type, float chargeRate) {
		if (chargeRate != 0) {
			totalRecurrCharges += chargeRate;
		} else {
			totalSubsCharges += subscriptionCharges;
		}
	}

	protected void calculateAndStoreBills(Context context, List<BillEntry> billEntries, BillType type) {

		float totalUsageTax = 0;
		// Captured before the loop below removes processed entries from billEntries; this is the
		// list later handed to storeBillDetails.
		List<BillEntry> preparedBillEntries = shalowCopyList(billEntries);

		// Wrapped calculators get a null key; local ones get a holder with this offer's validity
		// and first recurring rate, and the list is sorted by calculator code so lower codes see
		// each entry first.
		List<Entry<RecurChargesValidityHolder, BillCalculator>> tCalcsMap = mergeCalculaters(decoratedPackage.getTypeCalcs(type), getLocalTypeCalcs(type));

		if(tCalcsMap ==null) return;

		// charge subscription charges
		chargeSubcriptionCharges(type);

		// setting fnf numbers in fnf calculators
		setFnfNumbersInFnfCalcs(getCominedTypeCalcs(type), decoratedPackage.getFnfNumbersList());

		// preparing all the type calculators
		for (Entry<RecurChargesValidityHolder, BillCalculator> entry : tCalcsMap) {
			// Every calculator is prepared with the full entry list, before any entry is removed.
			entry.getValue().prepare(context, carrier, billEntries);
		}
		for (Iterator<BillEntry> bEItr = billEntries.iterator(); bEItr.hasNext();) {

			BillEntry billEntry = bEItr.next();

			// check validity; resetting if invalid
			if (!decoratedPackage.validity.isValid(context, billEntry)) {
				// On a lapse of the wrapped package's window, the window and the wrapped
				// calculators are reset and re-prepared, and isValid is called again for the same
				// entry; by then billEntries no longer holds the entries already processed.
				decoratedPackage.validity.reset();
				onValidityReset(context, decoratedPackage.getTypeCalcs(type), billEntries);
				decoratedPackage.validity.isValid(context, billEntry);
			}

			for (Iterator<Entry<RecurChargesValidityHolder, BillCalculator>> calcsIt = tCalcsMap.iterator(); calcsIt.hasNext();) {
				Entry<RecurChargesValidityHolder, BillCalculator> entry = calcsIt.next();

				BillCalculator calculator = entry.getValue();


				// Only local calculators carry a key, and each checks this offer's validity; a
				// lapse resets and re-prepares the local calculators and charges the rate (or the
				// subscription) for the new window.
				if (entry.getKey() != null) {
					Validity validity = entry.getKey().validity;
					float chargeRate = entry.getKey().recurrChargesRate;

					// check validity; resetting if invalid
					if (!validity.isValid(context, billEntry)) {
						validity.reset();
						onValidityReset(context, getLocalTypeCalcs(type), billEntries);
						chargeRecurringCharges(type, chargeRate);
						validity.isValid(context, billEntry);
					}
				}

				// calculate and add total usage tax
				calculator.calculate(context, billEntry, type, false);
				// Tax and penalty accumulate across every calculator and every entry of this type.
				totalUsageTax += calculator.chargedTax + calculator.chargedPenality;

				// Early exit when the package charges plus usage tax pass the best amount, force
				// apply is off and the subclass agrees; nothing is stored, and the calculator and
				// validity resets below are skipped as well.
				if (decoratedPackage.isBestAmountExceed(type, totalUsageTax, (totalSubsCharges + totalRecurrCharges)) &&
						!shouldForceApply() && shouldCancelCalculation()) {
					decoratedPackage.clearStoreBills();
					return;
				}

				decoratedPackage.setTotalUsageTax(totalUsageTax);

				// An entry marked processed is removed from billEntries and not offered to later
				// calculators; otherwise the next calculator in code order also sees it.
				if (billEntry.isProcess) {
					bEItr.remove();
					break;
				}
			}

		}

		// reset all the calculators for subsequent use
		for (Entry<RecurChargesValidityHolder, BillCalculator> entry : tCalcsMap) {
			// Calculators and then both validity windows are reset so the same objects can serve
			// another run.
			entry.getValue().reset();
		}

		decoratedPackage.validity.reset();
		this.validity.reset();

		storeBillsRecurrCharges(type, preparedBillEntries);
	}

	private void onValidityReset(Context context, List<BillCalculator> calculators, List<BillEntry> entries) {
		resetCalcs(calculators);
		prepareCalcs(context, calculators, entries);
		setFnfNumbersInFnfCalcs(calculators, decoratedPackage.getFnfNumbersList());
	}

	private void resetCalcs(List<BillCalculator> calculators) {
		for(BillCalculator calculator : calculators) {
			calculator.reset();
		}
	}

	private void prepareCalcs(Context context, List<BillCalculator> calculators, List<BillEntry> entries) {
		for(BillCalculator calculator : calculators) {
			calculator.prepare(context, carrier, entries);
		}
	}


	/**
	 * Order matters: bills and details are stored and charges added, then the result is registered
	 * under the type's identity; isApplied keeps that result, and the store is cleared afterwards.
	 */
	protected void storeBillsRecurrCharges(BillType type, List<BillEntry> preparedBillEntries) {
		decoratedPackage.storeBillsAndTypeGroups(type);
		decoratedPackage.storeBillDetails(preparedBillEntries);
		decoratedPackage.addSubsAndRecurrCharges(totalSubsCharges, totalRecurrCharges);
		isApplied = decoratedPackage.addTocareTaker(type.getIdentity(), forceApply);
		decoratedPackage.clearStoreBills();
	}

	@Override
	protected void setTotalUsageTax(float totalUsageTax) {
		decoratedPackage.setTotalUsageTax(totalUsageTax);
	}


	@Override
	protected void storeBillsAndTypeGroups(BillType type) {
		decoratedPackage.storeBillsAndTypeGroups(type);
	}

	@Override
	protected void storeBillDetails(List<BillEntry> billEntries) {
		decoratedPackage.storeBillDetails(billEntries);
	}

	@Override
	protected void addSubsAndRecurrCharges(float subsCharges, float recurrCharges) {
		decoratedPackage.addSubsAndRecurrCharges(subsCharges, recurrCharges);
	}

	@Override
	protected boolean addTocareTaker(String nameSpace, boolean applyForcefully) {
		return decoratedPackage.addTocareTaker(nameSpace, applyForcefully);
	}

	@Override
	protected void clearStoreBills() {
		decoratedPackage.clearStoreBills();
	}

	private List<BillCalculator> getCominedTypeCalcs(BillType type) {
		List<BillCalculator> cominedTypeCalcs = new ArrayList<BillCalculator>();
		cominedTypeCalcs.addAll(decoratedPackage.getTypeCalcs(type));
		List<BillCalculator> localTypeCalcs = getLocalTypeCalcs(type);
		if (localTypeCalcs != null) {
			cominedTypeCalcs.addAll(localTypeCalcs);
		}
		return cominedTypeCalcs;
	}

	public String getNetworkType() {
		return networkType;
	}

	@Override
	public String getBills() {
		return decoratedPackage.getBills();
	}

	@Override
	public void reset() {
		decoratedPackage.reset();
	}

	@Override
	public float getTotal() {
		return decoratedPackage.getTotal();
	}

	@Override
	public float getTotalUsageTax() {
		return decoratedPackage.getTotalUsageTax();
	}

	@Override
	public float getTotalFixedTax() {
		return decoratedPackage.getTotalFixedTax();
	}

	@Override
	public SparseArray<BillDetailsGroup[]> getBillDetailsGrouping() {
		return decoratedPackage.getBillDetailsGrouping();
	}

	@Override
	public float getSubcriptionCharges() {
		return this.subscriptionCharges;
	}

	@Override
	public List<String> getFnfNumbersList() {
		return decoratedPackage.getFnfNumbersList();
	}

	/**
	 * Only the first recurring charge counts, e.g. rates [20, 5] give 20; an empty list gives 0.
	 */
	protected float getRecurringCharges() {
		if (!recurring_charges.isEmpty()) {
			return recurring_charges.iterator().next().rate;
		}
		return 0;
	}

	@Override
	public String getName() {
		// Name, currency and description come from the wrapped package; this offer's own name is
		// available through getRealName.
		return decoratedPackage.name;
	}

	public String getRealName() {
		return name;
	}

	@Override
	public String getCarrier() {
		// Checks for a null wrapped package, unlike getName, getCurrency and getDescription.
		return decoratedPackage == null ? carrier : decoratedPackage.carrier;
	}

	@Override
	public String getCurrency() {
		return decoratedPackage.currency;
	}

	@Override
	public String getDescription() {
		return decoratedPackage.description;
	}

	@Override
	public String getPackageType() {
		return decoratedPackage == null ? packageType : decoratedPackage.packageType;
	}

	protected boolean isApplied() {
		return isApplied;
	}

	/**
	 * Each holder is a new object, but all of them share this offer's validity. Wrapped codes [3,
	 * 1] plus a local code 2 come out as 1, 2, 3. Collections.sort is stable, so with equal codes
	 * the wrapped calculators stay ahead of the local ones.
	 */
	private List<Entry<RecurChargesValidityHolder, BillCalculator>> mergeCalculaters(List<BillCalculator> tCalcs, List<BillCalculator> pTCalcs) {
		List<Entry<RecurChargesValidityHolder, BillCalculator>> tCalcsMap = new ArrayList<Entry<RecurChargesValidityHolder, BillCalculator>>();

		for(BillCalculator calculator : tCalcs) {
			tCalcsMap.add(new SimpleEntry<RecurChargesValidityHolder, BillCalculator>(null, calculator));
		}

		if (pTCalcs != null) {
			for (BillCalculator calculator : pTCalcs) {
				RecurChargesValidityHolder recurChargesValidityHolder = new RecurChargesValidityHolder(validity, getRecurringCharges());
				tCalcsMap.add(new SimpleEntry<RecurChargesValidityHolder, BillCalculator>(recurChargesValidityHolder, calculator));
			}
		}

		Collections.sort(tCalcsMap, new Comparator<Entry<RecurChargesValidityHolder, BillCalculator>>() {
			@Override
			public int compare(Entry<RecurChargesValidityHolder, BillCalculator> lhs, Entry<RecurChargesValidityHolder, BillCalculator> rhs) {
				int lCode = lhs.getValue().code;
				int rCode = rhs.getValue().code;

				return (lCode < rCode ? -1 :
						(lCode == rCode ? 0 : 1));
			}
		});
		return tCalcsMap;
	}

	@Override
	public List<TariffDetailItem[]> getCalculationMechanism() {
		List<TariffDetailItem[]> calculatorsDetails;
		List<TariffDetailItem> currentDetails = new ArrayList<TariffDetailItem>();

		for(BillCalculator calculator : calculators) {
			currentDetails.add(calculator.produceCalculationMechanism(currency));
		}
		for(DayBasedRecurringCharges r_charges : recurring_charges) {
			String key = null;
			float rate = r_charges.rate;

			if(TextUtils.isEmpty(r_charges.description)) {
				key = "Recurring Charges";
			} else {
				key = r_charges.description;
			}

			String value;

			if (rate == 0) {
				value = "free";
			} else {
				// US locale with pattern #.## shows at most two decimals, e.g. 10.0 as "10" and
				// 12.5 as "12.5".
				DecimalFormat df = ((DecimalFormat) NumberFormat.getNumberInstance(Locale.US));
				df.applyPattern("#.##");
				value = currency + " " + df.format(rate);
			}

			TariffDetailItem lineItem = new TariffDetailItem(key, value);
			currentDetails.add(lineItem);
		}

		String validityPeriod_value = null;
		String validityPeriod_key = "Validity period";

		// MonthValidity shows "Month"; otherwise validity is read as DaysValidity, where 0 days
		// shows "unlimited" and 30 shows "30 days".
		if(validity instanceof MonthValidity) {
			validityPeriod_value = "Month";
		} else if(((DaysValidity)validity).days == 0) {
			validityPeriod_value = "unlimited";
		} else {
			validityPeriod_value = ((DaysValidity)validity).days + " days";
		}

		TariffDetailItem lineItem = new TariffDetailItem(validityPeriod_key, validityPeriod_value);
		currentDetails.add(lineItem);

		String subscriptionCharges_key = "Subscription Charges";
		String subscriptionCharges_value;
		if (subscriptionCharges == 0.0) {
			subscriptionCharges_value = "free";
		} else {
			DecimalFormat df = ((DecimalFormat) NumberFormat.getNumberInstance(Locale.US));
			df.applyPattern("#.##");
			subscriptionCharges_value = currency + " " + df.format(subscriptionCharges);
		}

		lineItem = new TariffDetailItem(subscriptionCharges_key, subscriptionCharges_value);
		currentDetails.add(lineItem);

		// Without a wrapped package, the result holds only this offer's array.
		if(decoratedPackage != null) {
			calculatorsDetails = decoratedPackage.getCalculationMechanism();
		} else {
			calculatorsDetails = new ArrayList<>();
		}
		calculatorsDetails.add(currentDetails.toArray(new TariffDetailItem[0]));
		return calculatorsDetails;
	}

	@Override
	public void calculateRecurringCharges(long startDate, long endDate) {
		decoratedPackage.calculateRecurringCharges(startDate, endDate);
	}

	public List<String> getParentPackagesNames() {
		return parentPackages;
	}

	/**
	 * Pairs the validity window and recurring rate that mergeCalculaters attaches to each local
	 * calculator.
	 */
	static class RecurChargesValidityHolder {

		public Validity validity;

		public float recurrChargesRate;

		public RecurChargesValidityHolder(Validity validity, float recurrChargesRate) {
			super();
			this.validity = validity;
			this.recurrChargesRate = recurrChargesRate;
		}
	}
}
