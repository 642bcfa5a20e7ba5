/*
 * Charges a bill entry by running a list of consumers over it in order and summing what each
 * returns. The whole list repeats a configured number of times, or until a consumer reports the
 * entry fully consumed.
 */
package com.torviren.quavero.tariff.consumers;

import com.torviren.quavero.tariff.billentries.BillEntry;
import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

public abstract class  Consumers {

  private final static int INFINITE = -1;
  @Expose
  public int repeat =0;

  @Expose
  public List<Consumer> consumers = new ArrayList<>();

  public float consume(BillEntry bs) {

    float consumed = 0.0f;

    // A repeat of 0 means one pass, and INFINITE (-1) never counts down. With repeat 3, remaining
    // goes 2, 1, then 0, so the list runs three times.
    int remaining = repeat == 0 ? 1 : repeat;

    boolean breakIt = false;

    while ( breakIt == false ) {

      // Decrements a local copy of the repeat count, so the field keeps its configured value.
      boolean repeatMore = remaining == INFINITE || --remaining > 0;

      for ( Consumer consumer: consumers ) {

        consumed += consumer.consume( bs );

        breakIt = consumer.isConsumed( bs );

        if ( breakIt ) break;
      }

      breakIt = breakIt || !repeatMore;
    }

    return consumed;
  }

  public static abstract class Consumer
  {
    public abstract float consume( BillEntry bs );

    public abstract boolean isConsumed( BillEntry bs );
  }
}
