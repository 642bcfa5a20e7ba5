/*
 * Base type for rules that decide whether a bill entry matches and that describe themselves as a
 * phrase. Subclasses can override prepare to load device data or sort their lists once before
 * accept is called per entry. reset does nothing unless a subclass overrides it.
 */
package com.torviren.quavero.tariff.filters;

import android.content.Context;

import com.torviren.quavero.tariff.billentries.BillEntry;
import com.torviren.quavero.util.DeepCopyable;

import java.util.List;

public abstract class Filter extends DeepCopyable{

  /**
   * Matches every entry; its deepCopy returns null rather than a new filter.
   */
  public static Filter ACCEPT_ALL_FILTER = new Filter() {

    @Override
    public void reset() {
    }

    @Override
    public boolean accept(BillEntry bs) {
      return true;
    }

    @Override
    public int getSentencePriority() {
      return 0;
    }

    @Override
    public DeepCopyable deepCopy() {
      return null;
    }
  };

  public static Filter REJECT_ALL_FILTER = new Filter() {

    @Override
    public void reset() {
    }

    @Override
    public boolean accept(BillEntry bs) {
      return false;
    }

    @Override
    public int getSentencePriority() {
      return 0;
    }

    @Override
    public DeepCopyable deepCopy() {
      return null;
    }
  };


  public void reset(){

  }

  public void prepare(Context c,
                      String msisdn,
                      List<Filter> rules,
                      List<BillEntry> calculations){

  }

  public abstract boolean accept(BillEntry bs);

  /**
   * Returns an empty string whatever pre holds, and subclasses append their own phrase to this
   * result.
   */
  public String produceCalculationMechanism(String pre){
    return "";
  }

  public abstract int getSentencePriority();
}
