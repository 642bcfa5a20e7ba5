/*
 * Base for tariff packages: holds the Gson-exposed plan data and declares the bill, total and
 * naming getters that concrete packages supply. Calculators for a bill type are looked up through
 * a lazily built map keyed by the lower-cased calculator type. The storage hooks are no-ops,
 * addTocareTaker returns false and isBestAmountExceed returns false, so subclasses and decorating
 * offers override or forward them. The class also builds the description rows for calculators and
 * recurring charges, and it pushes fnf numbers into top-numbers filters.
 */
package com.torviren.quavero.tariff.plans;

import android.content.Context;
import android.text.TextUtils;
import android.util.SparseArray;

import com.torviren.quavero.tariff.BillCalculator;
import com.torviren.quavero.tariff.SubscriptionCode;
import com.torviren.quavero.tariff.billentries.BillEntry;
import com.torviren.quavero.tariff.billtypes.BillType;
import com.torviren.quavero.tariff.filters.Filter;
import com.torviren.quavero.tariff.filters.TopNumbersFilter;
import com.torviren.quavero.tariff.recur.DayBasedRecurringCharges;
import com.torviren.quavero.tariff.ui.PlansComparisonAdapter;
import com.torviren.quavero.tariff.ui.PlansComparisonAdapter.Model.TariffDetailItem;
import com.torviren.quavero.tariff.validity.Validity;
import com.torviren.quavero.util.DeepCopyable;
import com.torviren.quavero.util.KeyFunction;
import com.torviren.quavero.util.ListGrouper;
import com.google.gson.annotations.Expose;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public abstract class AbstractPackage extends DeepCopyable {

	@Expose
	protected String packageType;

	@Expose
	protected String name;

	@Expose
	protected String description;

	@Expose
	protected String url;

	@Expose
	protected float tax;

	@Expose
	protected String currency;

	@Expose
	protected String carrier;

	@Expose
	protected String iso;

	@Expose
	protected Validity validity;

	@Expose
	protected List<BillCalculator> calculators = new ArrayList<BillCalculator>();

	@Expose
	protected List<DayBasedRecurringCharges> recurring_charges = new ArrayList<DayBasedRecurringCharges>();

	/**
	 * Built on the first getTypeCalcs call that finds a nonempty calculators list, then reused for
	 * every type.
	 */
	protected Map<String, List<BillCalculator>> calculatorsMap;


	public abstract PlansComparisonAdapter.Model.BillDetailItem[] getBillDetail(float usageLimit, float callLimit);

	public abstract void calculateAndStoreBills(Context context, List<BillEntry>[] billEntriesGroupedByType, BillType[] types);

	public abstract String getBills();

	public abstract void reset();

	public abstract float getTotal();

	public abstract float getTotalUsageTax();

	public abstract float getTotalFixedTax();

	public abstract float getSubcriptionCharges();

	public abstract List<String> getFnfNumbersList();

	public abstract SparseArray<PlansComparisonAdapter.Model.BillDetailsGroup[]> getBillDetailsGrouping();

	public abstract void calculateRecurringCharges(long startDate, long endDate);

	public abstract String getName();

	public abstract String getCurrency();

	public abstract String getDescription();

	public abstract String getCarrier();

	public abstract String getPackageType();

	public abstract List<String> getNamesList();

	/**
	 * Returns this package unchanged; none of the parameters are used here.
	 */
	public AbstractPackage applyOffers(Context context, List<BillEntry>[] billEntriesGroupedByType, BillType[] types, Map<String, AbstractOffer> instances, String[] calculatedBillIds, boolean forceCalculations) {
		return this;
	}


	/**
	 * A fresh list on each call, so an offer wrapping this package can append its code to it.
	 */
	public List<SubscriptionCode> getSubscriptionCodes() {
		return new ArrayList<SubscriptionCode>();
	};

	protected AbstractPackage() {}

	/**
	 * Returns null when there are no calculators or none match, e.g. types "SMS" and "call" group
	 * under "sms" and "call", so identity "data" gets null; the identity itself is not
	 * lower-cased, so it has to match the lower-cased keys.
	 */
	protected List<BillCalculator> getTypeCalcs(BillType type) {
		List<BillCalculator> calculators = this.calculators;
		List<BillCalculator> tCalcs = null;
		if(calculators!=null && calculators.size()!=0) {
			if(calculatorsMap==null) {
				calculatorsMap = ListGrouper.groupBy(calculators, new KeyFunction<BillCalculator, String>() {
					@Override
					public String apply(BillCalculator billCalculator) {
						return billCalculator.type.toLowerCase(Locale.US);
					}
				});
	    	}
	    	//gettting type calcs
			String typeId = type.getIdentity();
			tCalcs = calculatorsMap.get(typeId);
	    }
	    return tCalcs;
	}

	@Override
	public String toString() {
		return "TariffPackage [name=" + name + ", description=" + description + ", url=" + url + ", tax=" + tax + ", currency=" + currency + ", carrier=" + carrier + ", iso=" + iso + ", calculators=" + calculators + ", recurring_charges=" + recurring_charges + "]";
	}

	/**
	 * Empty here; AbstractOffer forwards each of these hooks to its wrapped package, and concrete
	 * packages override them to keep results.
	 */
	protected void setTotalUsageTax(float totalUsageTax) {

	}

	protected void storeBillsAndTypeGroups(BillType type) {

	}

	protected void storeBillDetails(List<BillEntry> billEntries) {

	}

	protected void addSubsAndRecurrCharges(float totalSubsCharges, float totalRecurrCharges) {

	}

	protected boolean addTocareTaker(String nameSpace, boolean applyForcefully) {
		return false;
	}

	protected void clearStoreBills() {

	}

	/**
	 * Never reports an excess here, so an offer over a package that keeps this version never
	 * cancels early.
	 */
	protected boolean isBestAmountExceed(BillType type, float totalUsageTax, float totalPckgCharges) {
		return false;
	}

	/**
	 * Builds a new list sized to the input, filled with each entry's deepCopy result in the same
	 * order.
	 */
	protected List<BillEntry> cloneBillableEntries(List<BillEntry> billableEntries) {

		List<BillEntry> copiedBillableEntries = new ArrayList<>(billableEntries.size());

		for(BillEntry billEntry : billableEntries) {
			copiedBillableEntries.add(billEntry.deepCopy());
		}
		return copiedBillableEntries;
	}

	/**
	 * One array with a row per calculator and per recurring charge; an empty description becomes
	 * "Other" and "Monthly Charges" is shown as "Line Rent".
	 */
	public List<TariffDetailItem[]> getCalculationMechanism() {
		List<TariffDetailItem[]> calculatorsDetails = new ArrayList<TariffDetailItem[]>();
		List<TariffDetailItem> currentDetails = new ArrayList<TariffDetailItem>();

		for(BillCalculator calculator : calculators) {
			currentDetails.add(calculator.produceCalculationMechanism(currency));
		}
		for(DayBasedRecurringCharges r_charges : recurring_charges) {
			String key = null;
			float rate = r_charges.rate;

			if(TextUtils.isEmpty(r_charges.description)) {
				key = "Other";
			} else if(r_charges.description.equals("Monthly Charges")) {
				key = "Line Rent";
			} else {
				key = r_charges.description;
			}

			String value;

			if (rate == 0) {
				value = "free";
			} else {
				DecimalFormat df = ((DecimalFormat) NumberFormat.getNumberInstance(Locale.US));
				df.applyPattern("#.##");
				value = currency + " " + df.format(rate);
			}

			TariffDetailItem lineItem = new TariffDetailItem(key, value);
			currentDetails.add(lineItem);
		}

		calculatorsDetails.add(currentDetails.toArray(new TariffDetailItem[0]));
		return calculatorsDetails;
	}

	protected void setFnfNumbersInFnfCalcs(List<BillCalculator> tCalculators, List<String> fnfNumbersList) {
		// An empty fnf list leaves every filter as it was; otherwise each TopNumbersFilter of each
		// given calculator receives the same list.
		if(!fnfNumbersList.isEmpty()) {
			for (Iterator<BillCalculator> cIt = tCalculators.iterator(); cIt.hasNext();) {
				BillCalculator tCalculator = cIt.next();
				for (Filter filter : tCalculator.filters) {
					if(filter instanceof TopNumbersFilter) {
						((TopNumbersFilter)filter).setTopNumbers(fnfNumbersList);
					}
				}
			}
		}
	}

	/**
	 * Single-calculator form without the empty check, so an empty list is set as well.
	 */
	protected void setFnfNumbersInFnfCalc(BillCalculator tCalculator, List<String> fnfNumbersList) {
		for (Iterator<Filter> fIt = tCalculator.filters.iterator(); fIt.hasNext();) {
			Filter filter = fIt.next();
			if(filter instanceof TopNumbersFilter) {
				((TopNumbersFilter)filter).setTopNumbers(fnfNumbersList);
			}
		}
	}
}
