package com.torviren.quavero.operator;

import android.content.Context;

import com.torviren.quavero.util.TelephonyUtils;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

public class OperatorLookup {

	// rules should be from highest priority to least
	public static final OperatorRule[] rules = { new OmanOperatorRule() };

	/**
	 * Only the first rule whose code equals the number's region, ignoring case, is used.
	 */
	public static String lookupOperator(Context context, String phoneNumber,
			String defaultOperator) {

		PhoneNumberUtil util = PhoneNumberUtil.getInstance();
		try {
			String iso = util.getRegionCodeForCountryCode(util.parse(phoneNumber,
					TelephonyUtils.getSimOrNetworkCountry(context)).getCountryCode());
			for (OperatorRule rule : rules) {
				if (rule.getCode().equalsIgnoreCase(iso)) {
					defaultOperator = rule.getOperator(phoneNumber);
					break;
				}
			}
		} catch (NumberParseException e) {
			e.printStackTrace();
		}

		// If NumberParseException is thrown or no rule matches, defaultOperator comes back unchanged.
		return defaultOperator;
	}

}
