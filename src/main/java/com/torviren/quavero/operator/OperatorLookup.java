package com.torviren.quavero.operator;

import android.content.Context;

import com.torviren.quavero.util.TelephonyUtils;
import com.google.c.a.e_2;
import com.google.c.a.g;

public class OperatorLookup {

	// rules should be from highest priority to least
	public static final OperatorRule[] rules = { new OmanOperatorRule() };

	/**
	 * Only the first rule whose code equals the number's region, ignoring case, is used.
	 */
	public static String lookupOperator(Context context, String phoneNumber,
			String defaultOperator) {

		g util = g.a();
		try {
			String iso = util.b(util.a(phoneNumber,
					TelephonyUtils.getSimOrNetworkCountry(context)).getCountryCode());
			for (OperatorRule rule : rules) {
				if (rule.getCode().equalsIgnoreCase(iso)) {
					defaultOperator = rule.getOperator(phoneNumber);
					break;
				}
			}
		} catch (e_2 e) {
			e.printStackTrace();
		}

		// If e_2 is thrown or no rule matches, defaultOperator comes back unchanged.
		return defaultOperator;
	}

}
