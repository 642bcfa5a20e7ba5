/*
 * Matches bill entries by the country and state in the address recorded with them. prepare turns
 * the configured ISO codes into lowercase English country names and the state codes into lowercase
 * area names through StdCode, and sorts both for binary search. It also records the English name
 * of the SIM or network country. accept lets through entries with no known country, entries in the
 * SIM country when no countries are set, and entries in a listed country whose state is unknown or
 * listed.
 */
package com.torviren.quavero.tariff.filters;

import android.content.Context;
import android.util.Log;

import com.torviren.quavero.database.StdCode;
import com.torviren.quavero.tariff.billentries.BillEntry;
import com.torviren.quavero.util.Constants;
import com.torviren.quavero.util.DeepCopyable;
import com.torviren.quavero.util.TelephonyUtils;
import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class LocationFilter extends Filter{

	private final static String TAG = "LocationFilter";

	@Expose
	private String[] iso;

	@Expose
	private String[] states;

	private String[] countries;
	private String[] areas;
	private String[] subAreas;
	private String simCountry;

	@Expose
	private String[] subStates;

	/**
	 * Only changes the sentence text; accept does not read it.
	 */
	@Expose
	private boolean roaming = true;

	public LocationFilter() {
	}

	public LocationFilter(LocationFilter other){
		// The arrays are shared with the source, and the derived name lists are rebuilt only when
		// the copy's prepare runs.
		this.iso = other.iso;
		this.states = other.states;
		this.subStates = other.subStates;
		this.roaming = other.roaming;
	}

	public LocationFilter(String[] iso, String[] states, String[] subStates, boolean roaming){

		this.iso = iso;
		this.states = states;
		this.subStates = subStates;
		this.roaming = roaming;
	}

	@Override
	public void prepare(Context c, String msisdn, List<Filter> rules, List<BillEntry> calculations) {
		super.prepare(c, msisdn, rules, calculations);

		simCountry = new Locale("en", TelephonyUtils.getSimOrNetworkCountry(c)).getDisplayCountry();

		if(iso != null){
			countries = getCountriesName(iso);
		}

		if(states != null){
			// One state code can expand to several area names, because circleNameForCode's result
			// is split at commas.
			areas = getAreasName(states);
		}

		if(countries != null){
			Arrays.sort(countries);
		}

		if(areas != null){
			Arrays.sort(areas);
		}

		if(subAreas != null){
			Arrays.sort(subAreas);
		}

	}

	@Override
	public boolean accept(BillEntry bs) {

		boolean yes = true;
		boolean found = false;

		/* getting area and country information from location object*/
		String country = null;

		if (bs.address != null) {
			country = bs.address.getCountryName();
		}

		// A missing address or the unknown label counts as a match, so yes ends up true through
		// the else branch.
		if (country == null || country.equals( Constants.unknownLabel )) {
			found = true;
		}

		if(found == false){
			// With no countries configured, only the SIM country matches; any other known country
			// falls to the check below and is rejected.
			if( ( countries == null || countries.length == 0)
					&& country.equalsIgnoreCase(simCountry )) {
				found = true;
			}
		}

		if(found == false){

			// Example: iso {"FR"} gives countries {"france"}. An address in France whose admin
			// area is missing from a non-empty areas list is rejected, while a null or unknown
			// state passes.
			found = (countries != null && countries.length !=0) && (Arrays.binarySearch(countries, country.toLowerCase(Locale.US)) > -1);

			String state = bs.address.getAdminArea();

			/* a known state must be one of the areas when areas are given */
			if (!found || (areas != null && areas.length != 0 && state != null && !state.equals(Constants.unknownLabel) && Arrays.binarySearch(areas, state.toLowerCase(Locale.US)) <= -1)) {

				yes = false;
			}
		}
		else {
			yes = found;
		}

		// Logs every area name at debug level on each call.
		logAreas();

		return yes;
	}

	@Override
	public int getSentencePriority(){
		return 9;
	}

	@Override
	public String produceCalculationMechanism(String pre) {

		String add = "";
		if(roaming)
		{
			if ( states != null ) {

				add = " on roaming";
			}
			else if ( iso != null ) {

				add = " on international roaming";
			}
		}

		return super.produceCalculationMechanism( pre ) + add;
	}

	private String[] getCountriesName(String[] iso){
		String[] names = new String[iso.length];

		for(int i = 0; i < iso.length ; i++){
			names[i] = new Locale("en", iso[i]).getDisplayCountry().toLowerCase(Locale.US);
		}

		return names;
	}

	private String[] getAreasName(String[] states){
		List<String> names = new ArrayList<>(states.length);

		for(int i = 0; i < states.length ; i++){
			names.addAll( Arrays.asList(StdCode.circleNameForCode( states[i] ).toLowerCase( Locale.US ).split( "[,]+" ) ));
		}

		return names.toArray(new String[names.size()]);
	}

	private void logAreas() {

		if ( areas != null ) {

			for ( String a : areas ) {

				Log.d( TAG, a );
			}
		}
	}

	@Override
	public DeepCopyable deepCopy() {
		return new LocationFilter(this);
	}
}
