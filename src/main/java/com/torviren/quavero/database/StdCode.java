/*
 * Describes one numeric dialing code with its carrier and circle, and holds fixed lookup maps from
 * circle codes and operator codes to display names. The static block fills circleNames and
 * operatorNames, then builds operatorCodesByName by inverting operatorNames, so that step must
 * stay after them. Instances are built from stored rows or raw codes; resolveNames then fills the
 * names from the maps and the country from TelephonyUtils. Equality and hashing cover all six
 * fields.
 */
package com.torviren.quavero.database;

import android.content.Context;
import android.util.ArrayMap;

import com.torviren.quavero.util.TelephonyUtils;

import java.util.Locale;
import java.util.Map;
import java.util.Objects;

public class StdCode
{
    /**
     * Circle code to circle name; a code not in the map resolves to null.
     */
    public static final Map<String, String> circleNames = new ArrayMap<>();
    public static final Map<String, String> operatorNames = new ArrayMap<>();
    public static final Map<String, String> operatorCodesByName = new ArrayMap<>();

    static
    {
        circleNames.put("AP", "Andhra Pradesh and Telangana");
        circleNames.put("AS", "Assam");
        circleNames.put("BR", "Bihar and Jharkhand");
        circleNames.put("CH", "Chennai, MEPZ and Mahabalipuram");
        circleNames.put("DL", "Delhi, NCR, Faridabad, Ghaziabad, Gurgaonand Noida");
        circleNames.put("GJ", "Gujarat, Daman and Diu, Dadra and Nagar Haveli");
        circleNames.put("HP", "Himachal Pradesh");
        circleNames.put("HR", "Haryana");
        circleNames.put("JK", "Jammu and Kashmir");
        circleNames.put("KA", "Karnataka");
        circleNames.put("KO", "Kolkata, Howrah, Hooghly, North and South 24Parganas and Nadia Districts");
        circleNames.put("MH", "Maharashtra and Goa");
        circleNames.put("MP", "Madhya Pradesh and Chhattisgarh");
        circleNames.put("MU", "Mumbai, Navi Mumbai and Kalyan");
        circleNames.put("NE", " North East, Arunachal Pradesh, Meghalaya, Mizoram, Nagaland, Manipur and Tripura");
        circleNames.put("OR", "Odisha");
        circleNames.put("PB", "Punjab, Chandigarh and Panchkula");
        circleNames.put("RJ", "Rajasthan");
        circleNames.put("TN", "Tamil Nadu, Puducherry");
        circleNames.put("UE", "Uttar Pradesh (East)");
        circleNames.put("UW", "Uttar Pradesh (West) and Uttarakhand");
        circleNames.put("WB", "West Bengal, Andaman and Nicobar Islands, Sikkim");
        circleNames.put("ZZ", "Customer Care(All Over India)");
        circleNames.put("OT", "other states");

        operatorNames.put("AC", "AIRCEL");
        operatorNames.put("AT", "airtel");
        operatorNames.put("CC", "BSNL - CellOne CDMA");
        operatorNames.put("CG", "BSNL - CellOne GSM");
        operatorNames.put("DC", "DATACOM (Now renamed as Videocon Mobile Services)");
        operatorNames.put("DP", "MTNL - DOLPHIN");
        operatorNames.put("ET", "Etisalat India (Getting into the market as Cheers Mobile)");
        operatorNames.put("ID", "idea");
        operatorNames.put("LM", "Loop Mobile");
        operatorNames.put("MT", "MTS India");
        operatorNames.put("PG", "PING CDMA (HFCL Infotel Ltd.)");
        operatorNames.put("RC", "Reliance Mobile CDMA");
        operatorNames.put("RG", "Reliance Mobile GSM");
        operatorNames.put("RJ", "Reliance Jio Infocomm");
        operatorNames.put("SP", "Spice Communications Limited");
        operatorNames.put("ST", "S Tel");
        operatorNames.put("T24", "T24 (BIG BAZAAR)");
        operatorNames.put("TD", "TATA DOCOMO");
        operatorNames.put("TI", "Tata Indicom");
        operatorNames.put("UN", "Uninor");
        operatorNames.put("VC", "Virgin Mobile India CDMA");
        operatorNames.put("VG", "Virgin Mobile India GSM");
        operatorNames.put("VF", "vodafone in");
        operatorNames.put("VD", "Videocon Mobile Services");
        operatorNames.put("BSNL", "CellOne");

        // Every display name in operatorNames is distinct, so each code gets its own reverse
        // entry, for example "TATA DOCOMO" back to "TD". Keys keep their original case, which is
        // why lookups lower-case both sides.
        for (String code : operatorNames.keySet())
            operatorCodesByName.put(operatorNames.get(code), code);
    }

    /**
     * Public fields are set directly by resolveNames and read directly by
     * StdCodeTable.insertStdCode.
     */
    public String numericCode;
    public String carrierName;
    public String carrierCode;
    public String circleName;
    public String circleCode;
    public String isoCode;

    public StdCode(String numericCode, String carrierName, String carrierCode, String circleName, String circleCode, String isoCode)
    {
        this.numericCode = numericCode;
        this.carrierName = carrierName;
        this.carrierCode = carrierCode;
        this.circleName = circleName;
        this.circleCode = circleCode;
        this.isoCode = isoCode;
    }

    public void resolveNames(Context c)
    {
        // Names come only from the codes: an unknown carrierCode or circleCode sets the name to
        // null, overwriting whatever the constructor was given.
        carrierName = operatorNames.get(carrierCode);
        circleName = circleNames.get(circleCode);
        // isoCode is replaced by the current SIM or network country rather than kept from the row.
        isoCode = TelephonyUtils.getSimOrNetworkCountry(c);
    }

    /**
     * The name is lower-cased with Locale.US, so "Airtel" finds "AT" through "airtel". Stored
     * operator names are lower-cased the same way before comparing. A null name throws.
     */
    public static String operatorCodeForName(String name)
    {
        String key = name.toLowerCase(Locale.US);
        // Linear scan over all reverse entries, because the keys are stored in mixed case and
        // cannot be looked up directly.
        for (Map.Entry<String, String> e : operatorCodesByName.entrySet())
            if (e.getKey().toLowerCase(Locale.US).equals(key))
                return e.getValue();
        return null;
    }

    public static String circleNameForCode(String code)
    {
        // Returns null for an unknown code, the same as a plain get: "KA" gives "Karnataka" and
        // "XX" gives null.
        return circleNames.containsKey(code) ? circleNames.get(code) : null;
    }

    public String getNumericCode()
    {
        return numericCode;
    }

    /**
     * All six fields are compared; a null field, for example after resolveNames with an
     * unknown code, only equals another null field.
     */
    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;

        if (o == null || getClass() != o.getClass()) return false;

        StdCode stdCode = (StdCode) o;
        return Objects.equals(carrierCode, stdCode.carrierCode) &&
                Objects.equals(carrierName, stdCode.carrierName) &&
                Objects.equals(isoCode, stdCode.isoCode) &&
                Objects.equals(numericCode, stdCode.numericCode) &&
                Objects.equals(circleName, stdCode.circleName) &&
                Objects.equals(circleCode, stdCode.circleCode);
    }

    @Override
    public int hashCode()
    {
        // Combines the same six fields as equals with the usual 31 multiplier, so equal objects
        // get equal hashes.
        int result = Objects.hashCode(numericCode);
        result = 31 * result + Objects.hashCode(carrierName);
        result = 31 * result + Objects.hashCode(carrierCode);
        result = 31 * result + Objects.hashCode(circleName);
        result = 31 * result + Objects.hashCode(circleCode);
        result = 31 * result + Objects.hashCode(isoCode);
        return result;
    }
}
