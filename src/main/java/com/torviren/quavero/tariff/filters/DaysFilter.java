/*
 * Accepts bill entries whose day of the week is in a configured list of Calendar day constants. It
 * describes that list as weekends, weekdays or individual day names.
 */
package com.torviren.quavero.tariff.filters;

import android.content.Context;

import com.torviren.quavero.tariff.billentries.BillEntry;
import com.google.gson.annotations.Expose;

import java.text.DateFormatSymbols;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class DaysFilter extends Filter {

  @Expose
  private int days[];

  /**
   * Reused by every accept call on this instance; each copy gets its own Calendar.
   */
  private Calendar mCal;

  public DaysFilter() {
    mCal = Calendar.getInstance();
  }

  @Override
  public void prepare(Context c, String msisdn, List<Filter> rules, List<BillEntry> calculations) {

    super.prepare( c, msisdn, rules, calculations );
    // Sorting is required because accept and produceCalculationMechanism look days up with
    // binarySearch.
    Arrays.sort( days );
  }

  @Override
  public boolean accept(BillEntry bs) {

    mCal.setTime( bs.date );
    // DAY_OF_WEEK runs from SUNDAY=1 to SATURDAY=7, and these are the values days must hold.
    int day = mCal.get( Calendar.DAY_OF_WEEK );

    return (Arrays.binarySearch( days, day ) > -1);
  }

  @Override
  public String toString() {
    return "DaysFilter [days=" + Arrays.toString( days ) + "]";
  }

  @Override
  public String produceCalculationMechanism( String pre ) {

    boolean sat = false;
    boolean sun = false;
    String daysString = "";

    Arrays.sort( days );

    if ( Arrays.binarySearch( days, Calendar.SATURDAY ) > -1 ) {

      sat = true;
    }

    if ( Arrays.binarySearch( days, Calendar.SUNDAY ) > -1 ) {

      sun = true;
    }

    // Example: {1,7} reads "weekends", {2,3,4,5,6} reads "weekdays", and {2,4} falls through to
    // "Monday Wednesday ".
    if ( days.length == 2 && sat && sun ) {

      daysString = "weekends";
    }
    else if ( days.length == 5 && !sat && !sun ) {

      daysString = "weekdays";
    }
    else {

      // getWeekdays is indexed by the same Calendar constants, so each entry of days maps directly
      // to a US English day name.
      String[] dayNames = new DateFormatSymbols( Locale.US ).getWeekdays();

      for ( int i : days ) {
        daysString += dayNames[i] + " ";
      }
    }

    return super.produceCalculationMechanism( pre ) + " on " + daysString;
  }

  @Override
  public int getSentencePriority() {
    return 7;
  }

  public DaysFilter(DaysFilter other) {
    // The days array is shared with the source, not copied.
    this.days = other.days;
    this.mCal = Calendar.getInstance();
  }

  @Override
  public Filter deepCopy() {
    return new DaysFilter(this);
  }
}
