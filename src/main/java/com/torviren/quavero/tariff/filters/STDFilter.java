package com.torviren.quavero.tariff.filters;

import android.content.Context;
import android.util.Log;

import com.torviren.quavero.database.StdCodeTable;
import com.torviren.quavero.database.StringPair;
import com.torviren.quavero.database.StdCode;
import com.torviren.quavero.tariff.billentries.BillEntry;
import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * A filter that looks for matching STD codes given a set of state or city names.
 * <br/>
 * When multiple state names are present, it is assumed that all STD codes from
 * all states need to be accepted (or rejected, in case the boolean flag value
 * is false).
 * 
 */
public class STDFilter extends Filter {

    /**
     * Shared by all instances and keyed by operator code and state. Entries are never removed.
     * Cached lists are shared between filters, so they are copied into a new list below and never
     * changed in place.
     */
    public static final ConcurrentMap<StringPair, List<String>> STD_CACHE =
            new ConcurrentHashMap<StringPair, List<String>>();

    /**
     * An array of state names present in this filter.
     * <br/>
     * It is assumed that all these states are operated by the
     * same operator.
     *
     */
    @Expose
    private String[] states;

    /**
     * If true, only the STD codes present in the states array
     * are accepted. Otherwise, all STD numbers other than the
     * ones present in the states array are accepted.
     *
     */
    @Expose
    private boolean accept = true;

    /**
     * Sorted STD codes of all states, filled in by
     * {@link #prepare(Context, String, List, List)}.
     *
     */
    private String[] stdCodes;

    public STDFilter() {

    }

    /**
     * Creates a deep copy of {@code other}
     *
     */
    public STDFilter(STDFilter other) {
        // other.states must be non-null. stdCodes is not copied, so the copy matches nothing until
        // its own prepare runs.
        this.states = copyStringArray(other.states);
        this.accept = other.accept;
    }

    @Override
    public void prepare(Context context, String operator, List<Filter> filters,
            List<BillEntry> billEntries) {
        super.prepare(context, operator, filters, billEntries);
        List<String> merged = new ArrayList<String>();
        String opCode = StdCode.operatorCodeForName(operator);
        for (String state : states) {
            StringPair pair = new StringPair(opCode, state);

            List<String> stdStrs;
            if (!STD_CACHE.containsKey(pair)) {
                List<StdCode> stdCodes = StdCodeTable.queryStdCodes(context,
                        opCode, state);
                // A state with no codes is skipped and not cached, so it is queried again on every
                // prepare.
                if (stdCodes == null || stdCodes.size() == 0) {
                    continue;
                }
                stdStrs = new ArrayList<String>(stdCodes.size());
                for (StdCode stdCode : stdCodes) {
                    stdStrs.add(stdCode.getNumericCode());
                }
                STD_CACHE.put(pair, stdStrs);
            } else {
                stdStrs = STD_CACHE.get(pair);
            }
            merged.addAll(stdStrs);
        }
        stdCodes = new String[merged.size()];
        merged.toArray(stdCodes);
        // Sorted because accept looks codes up with Arrays.binarySearch.
        Arrays.sort(stdCodes);
    }


    @Override
    public boolean accept(BillEntry entry) {
        String code = getStdCode(entry.normalizedNumber);
        // The inner test counts as a match when the codes are null or empty, the code is null, or
        // the code is found. With accept true the result is that match. With accept false the
        // result is its negation, so an unmatched number is accepted.
        return accept ^ !(stdCodes == null || code == null || stdCodes.length == 0 || Arrays.binarySearch(stdCodes, code) > -1);
    }



    /**
     * Takes the four characters at indexes 3 to 6. For example, "0001234567" gives "1234". Numbers
     * shorter than 7 characters give null. number must not be null.
     */
    private String getStdCode(String number) {
        if (number.length() < 7) {
            return null;
        }
        Log.d("STDFilter", " normalize Number " + number.substring(3, 7));
        return number.substring(3, 7);
    }

    @Override
    public String toString() {
        return "STDFilter{" +
                "states=" + (Arrays.toString(states)) +
                ", accept=" + accept +
                ", stdCodes=" + (Arrays.toString(stdCodes)) +
                '}';
    }


    @Override
    public String produceCalculationMechanism(String service) {
       String circles = "";
        // For states [a, b] this yields " to " plus both circle names joined by ", ". An empty
        // array yields just " to ".
        if (states != null) {
            circles = " to ";
            int i = 0;
            for (String s : states) {
                String circleName = StdCode.circleNameForCode(s);
                if (i==0) {
                    circles += circleName;
                } else {
                    circles += (", " + circleName);
                }
                i++;
            }
        }
        return super.produceCalculationMechanism(service) + circles;
    }

    @Override
    public int getSentencePriority() {
        return 2;
    }

    private String[] copyStringArray(String[] array) {
        String[] copy = new String[array.length];
        for (int i = 0; i < array.length; ++i) {
            copy[i] = array[i];
        }
        return copy;
    }

    @Override
    public Filter deepCopy() {
        return new STDFilter(this);
    }
}
