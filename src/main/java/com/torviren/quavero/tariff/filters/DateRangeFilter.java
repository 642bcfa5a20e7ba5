/*
 * Accepts bill entries dated inside a range whose bounds are stored as text. prepare must run
 * before accept, because it parses start and end into the Date fields that accept and the sentence
 * text read.
 */
package com.torviren.quavero.tariff.filters;

import android.content.Context;

import com.torviren.quavero.tariff.billentries.BillEntry;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.gson.annotations.Expose;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class DateRangeFilter extends Filter {

  /**
   * The start and end strings must match this pattern exactly, including milliseconds and a
   * numeric zone offset.
   */
  private DateFormat dFormat = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss.SSSZ", Locale.US );

  @Expose
  private String start;

  @Expose
  private String end;

  private Date startD;
  private Date endD;

  public DateRangeFilter() {
  }

  /**
   * Copies only the text bounds, so the copy's Date fields stay null until its own prepare runs.
   */
  public DateRangeFilter(DateRangeFilter other) {
    this.start = other.start;
    this.end = other.end;
  }

  public DateRangeFilter(Date start, Date end)
  {
    this.startD = start;
    this.endD = end;
  }

  @Override
  public void prepare(Context c, String msisdn, List<Filter> rules, List<BillEntry> calculations) {

    super.prepare( c, msisdn, rules, calculations );

    try {

      // If parsing fails, the bound falls back to the current time and the error goes to the
      // analytics logger, so a bad start makes the range begin now.
      startD = dFormat.parse( start );
    }
    catch ( ParseException e ) {

      startD = new Date();
      GoogleAnalytics.getInstance(c) .getLogger().error(e);
    }

    try {

      endD = dFormat.parse( end );
    }
    catch ( ParseException e ) {

      endD = new Date();
      GoogleAnalytics.getInstance(c) .getLogger().error(e);
    }
  }


  @Override
  public boolean accept(BillEntry bs) {

    // Start is inclusive and end exclusive. An entry exactly at startD passes through compareTo,
    // while one exactly at endD fails both the before check and the equality check.
    return (bs.date.after( startD ) && bs.date.before( endD )) || bs.date.compareTo( startD ) == 0;
  }

  @Override
  public String toString() {
    return "DateRangeFilter [start=" + start + ", end=" + end + "]";
  }

  @Override
  public String produceCalculationMechanism( String pre ) {

    return super.produceCalculationMechanism( pre ) + " - valid from " + startD + " to " + endD;
  }

  @Override
  public int getSentencePriority() {
    return 8;
  }

  @Override
  public Filter deepCopy() {
    return new DateRangeFilter(this);
  }
}
