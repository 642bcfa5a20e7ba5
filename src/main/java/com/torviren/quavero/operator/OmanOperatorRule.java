/*
 * Maps a phone number to an operator name by the two digits after the country code. The prefix
 * table is built once in a static block. getOperator scans it until one group contains the digits
 * and returns "Unknown" otherwise.
 */
package com.torviren.quavero.operator;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class OmanOperatorRule implements OperatorRule {

	private static final String[] omantelPrefixes = { "90", "91", "92", "93",
			"99" };
	private static final String[] landlinePrefixes = { "23", "24", "25", "26" };
	private static final String[] ooredooPrefixes = { "94", "95", "96", "97" };
	private static final String[] fixedPrefixes = { "22" };
	private static final String[] friendiPrefixes = { "98" };

	private static Map<String, String[]> operatorPrefixes = new HashMap<String, String[]>();

	static {
		operatorPrefixes.put("Omantel", omantelPrefixes);
		operatorPrefixes.put("Landline", landlinePrefixes);
		operatorPrefixes.put("Ooredoo", ooredooPrefixes);
		operatorPrefixes.put("Fixed", fixedPrefixes);
		operatorPrefixes.put("Friendi", friendiPrefixes);
	}

	@Override
	public String getOperator(String phoneNumber) {
		String op = "Unknown";
		// This takes the characters at indexes 4 and 5, right after "+968": "+96891234567" gives
		// "91". A string shorter than six characters makes substring throw.
		phoneNumber = phoneNumber.substring(4, 6); // phone number is always
													// +968 ## ### ###
		for (Map.Entry<String, String[]> entry : operatorPrefixes.entrySet()) {
			// No prefix appears in two groups, so the HashMap's unordered iteration does not
			// change the result.
			if (Arrays.asList(entry.getValue()).contains(phoneNumber)) {
				op = entry.getKey();
				break;
			}
		}
		return op;
	}

	@Override
	public String getCode() {
		return "OM";
	}

}
