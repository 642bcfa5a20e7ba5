/*
 * Captures the String[] type as a Gson TypeToken.
 */
package com.torviren.quavero.tariff;

import com.google.gson.reflect.TypeToken;

final class StringArrayType extends TypeToken<String[]> {
}
