/*
 * Holds two package-wide static ints that any code in the package can change: a maximum count of
 * 60 and a step of 1.
 */
package com.torviren.quavero.phone.contacttype;

class ContactsLimits {
	static int maxCount = 60;
	static int step = 1;
}
