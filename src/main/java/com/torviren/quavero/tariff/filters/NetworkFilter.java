/*
 * Matches bill entries by carrier name, with an accept flag that can invert the outcome. A
 * "landline" entry in the list also matches numbers that libphonenumber classes as fixed-line.
 * prepare lowercases and sorts the list and, when landline is listed, reads the SIM country as the
 * parsing region; accept relies on that sorted list. Landline results are cached per normalized
 * number in a static map shared by all instances.
 */
package com.torviren.quavero.tariff.filters;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.torviren.quavero.tariff.billentries.BillEntry;
import com.google.gson.annotations.Expose;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class NetworkFilter extends Filter {

  @Expose
  private String[] networks;

  @Expose
  private boolean accept = true;

  private boolean hasLandLine;

  private String defaultIso = "";

  private static ConcurrentMap<String, Boolean> LANDLINE_CACHE = new ConcurrentHashMap<>();

  public NetworkFilter() {
  }

  public NetworkFilter(NetworkFilter other) {
    // The list is copied so that the in-place lowercasing and sorting in the copy's prepare leaves
    // the source's array alone.
    networks = other.networks == null ? null : copyStringArray( other.networks );
    accept = other.accept;
  }

  public NetworkFilter(String[] operators, boolean accept) {

    this.networks = operators;
    this.accept = accept;
  }

  @Override
  public void prepare(Context c, String msisdn, List<Filter> rules, List<BillEntry> calculations) {

    super.prepare( c, msisdn, rules, calculations );
    // operators is the same array as networks, so the loop and sort below change the field itself.
    String[] operators = networks;

    // A null or empty list skips all setup, leaving hasLandLine and defaultIso as they were.
    if(operators == null || operators.length ==0){
      return;
    }

    /* Working with lower case. */
    for(int i = 0; i < operators.length; i++){
      operators[i] = operators[i].toLowerCase( Locale.US );
    }

    Arrays.sort(operators);

    hasLandLine = Arrays.binarySearch(operators, "landline") > -1;

    if(hasLandLine){
      TelephonyManager tm = (TelephonyManager)c.getSystemService( Context.TELEPHONY_SERVICE );
      if (tm != null) {
        defaultIso = tm.getSimCountryIso();

        if(defaultIso != null){
          defaultIso = defaultIso.toUpperCase(Locale.US);
        }
      }
    }
  }

  @Override
  public boolean accept(BillEntry bs) {

    boolean result = true;

    if(networks != null && networks.length != 0)
    {
      // With an empty list every entry matches; otherwise the entry needs a non-empty network name
      // found in the sorted lowercase list.
      result =   TextUtils.isEmpty( bs.network ) == false
              && Arrays.binarySearch( networks, bs.network.toLowerCase(Locale.US) ) > -1;
    }

    // The landline check runs only when the name match fails, so a listed carrier never triggers a
    // number parse.
    if ( result == false && hasLandLine ) {

      Boolean isLandLine = LANDLINE_CACHE.get( bs.normalizedNumber );

      if ( isLandLine == null ) {

        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();

        try {
          isLandLine = (PhoneNumberUtil.PhoneNumberType.FIXED_LINE == phoneUtil.getNumberType( phoneUtil.parse( bs.normalizedNumber, defaultIso ) ));
          LANDLINE_CACHE.putIfAbsent( bs.normalizedNumber, isLandLine );

          result = isLandLine;
        }
        catch ( NumberParseException e ) {
          // An unparsable number is cached as not a landline, and result stays false.
          LANDLINE_CACHE.putIfAbsent( bs.normalizedNumber, false );
        }
      }else{
        result = isLandLine;
      }
    }

    // Equivalent to result == accept. E.g. networks {"landline"}, accept false and a fixed-line
    // number: result is true, so the method returns false.
    return result ^ accept ? false : true;
  }

  @Override
  public String toString() {
    return "NetworkFilter [networks=" + Arrays.toString( networks ) + ", accept=" + accept + "]";
  }

  @Override
  public String produceCalculationMechanism( String pre ) {

    if ( networks == null ) {
      return super.produceCalculationMechanism( pre );
    }
    String add = accept ? " on " : " other than ";

    // After prepare, the names shown are the lowercased and sorted ones.
    return super.produceCalculationMechanism( pre ) + add + TextUtils.join( ", ", networks );
  }

  @Override
  public int getSentencePriority() {

    return 4;
  }

  /**
   * Repeats prepare's in-place lowercase, sort and landline lookup, and updates hasLandLine;
   * networks must be non-null here because its length is read.
   */
  public boolean hasLandLine(){

    boolean result = false;

    String[] operators = networks;

    /* Working with lower case. */
    for(int i = 0; i < operators.length; i++){
      operators[i] = operators[i].toLowerCase( Locale.US );
    }

    Arrays.sort(operators);

    result = Arrays.binarySearch(operators, "landline") > -1;

    hasLandLine = result;

    return result;
  }

  public String[] getNetworks(){
    // Lowercases in place and returns the field's own array, so changes made by the caller affect
    // this filter.
    for(int i = 0; i < networks.length; i ++){
      networks[i] = networks[i].toLowerCase(Locale.US);
    }
    return networks;
  }

  public boolean isAccept(){
    return accept;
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
    return new NetworkFilter(this);
  }
}
