package com.torviren.quavero.operator;

/**
 * OperatorLookup compares getCode with the number's region, ignoring case.
 */
public interface OperatorRule {

	/**
	 * Get the ISO country code
	 */
	public String getCode();

	/**
	 * Get the operator e.g DU, Etisalat, etc
	 */
	public String getOperator(String phoneNumber);

}
