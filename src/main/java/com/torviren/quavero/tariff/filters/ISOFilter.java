/*
 * Matches bill entries by the region of the dialled number, checked against a list of region
 * codes, with an accept flag that can invert the result. prepare reads the device's SIM or network
 * country as the default region and sorts the list. accept resolves each number's region through
 * libphonenumber and caches it in a static map shared by every instance. It then applies the list
 * and the flag.
 */
package com.torviren.quavero.tariff.filters;

import android.content.Context;
import android.text.TextUtils;

import com.torviren.quavero.tariff.billentries.BillEntry;
import com.torviren.quavero.util.TelephonyUtils;
import com.google.gson.annotations.Expose;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class ISOFilter extends Filter {

	@Expose
	private String[] iso;

	@Expose
	private boolean accept = true;

	private String defaultIso = "";

	private static final String INTERNATIONAL_REGION = "International Region";

	/**
	 * Keyed by normalized number, it holds the region found with whichever default region was in
	 * effect at that number's first lookup.
	 */
	public final static ConcurrentMap<String, String> ISOCACHE = new ConcurrentHashMap<>();

	public ISOFilter() {
	}

	public ISOFilter(ISOFilter other) {
		// The list is copied so that sorting it in the copy's prepare leaves the source's order
		// untouched.
		iso = other.iso == null ? null : copyStringArray( other.iso );
		accept = other.accept;
	}

	@Override
	public void prepare(Context c, String msisdn, List<Filter> rules, List<BillEntry> calculations) {

		super.prepare( c, msisdn, rules, calculations );

		defaultIso = TelephonyUtils.getSimOrNetworkCountry(c);

		if ( defaultIso != null ) {
			defaultIso = defaultIso.toUpperCase( Locale.US );
		}

		if ( iso != null ) {
			Arrays.sort( iso );
		}
	}

	@Override
	public boolean accept(BillEntry bs) {

		boolean result = true;

		String iso;

		if ( ISOCACHE.containsKey( bs.normalizedNumber ) == false ) {

			PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();

			try {
				iso = phoneUtil.getRegionCodeForCountryCode( phoneUtil.parse( bs.normalizedNumber, defaultIso ).getCountryCode() );
			}
			catch ( NumberParseException e ) {
				// A number that cannot be parsed is treated as being in the default region.
				iso = defaultIso;
			}

			ISOCACHE.putIfAbsent( bs.normalizedNumber, iso );
		}
		else{
			iso = ISOCACHE.get( bs.normalizedNumber );
		}


		if (  this.iso == null || this.iso.length == 0 || Arrays.binarySearch( this.iso, iso ) > -1 )
		{
			result = true;
		}
		else
		{
			// With a non-empty list, a "ZZ" entry accepts any number whose region differs from the
			// default. E.g. list {IN, ZZ}, default IN, and a US number: the number passes.
			result = false;

			if ( this.iso == null || this.iso.length == 0 ) {

				result = true;
			}
			else if ( !iso.equals( defaultIso ) && Arrays.binarySearch( this.iso, "ZZ" ) > -1 ) {

				result = true;
			}
		}

		// Returns result when accept is true and its inverse when accept is false; e.g. result
		// true with accept false gives false.
		return result ^ accept ? false : true;
	}

	@Override
	public String toString() {
		return "ISOFilter [iso=" + Arrays.toString( iso ) + ", accept=" + accept + ", defaultIso=" + defaultIso + "]";
	}

	@Override
	public String produceCalculationMechanism( String pre ) {

		if ( iso == null ) {
			return super.produceCalculationMechanism( pre );
		}
		String[] isoNames = new String[iso.length];

		int index = 0;

		for ( String code : iso ) {
			// Country names come from the default locale; the "ZZ" slot is then overwritten with
			// the International Region label.
			isoNames[index] = new Locale( "", code.toUpperCase( Locale.US ) ).getDisplayCountry();
			index++;
		}

		int zzIndex = Arrays.asList( iso ).indexOf( "ZZ" );
		if ( zzIndex > -1 ) {

			isoNames[zzIndex] = INTERNATIONAL_REGION;
		}

		String add = accept ? " in " : " outside ";
		return super.produceCalculationMechanism( pre ) + add + TextUtils.join( ", ", isoNames );
	}

	@Override
	public int getSentencePriority() {

		return 3;
	}

	private String[] copyStringArray(String[] src)
	{
		String[] result = new String[src.length];

		for ( int i = 0; i < src.length; i ++ ) {

			result[i] = src[i];
		}

		return result;
	}

	@Override
	public Filter deepCopy() {
		return new ISOFilter(this);
	}
}
