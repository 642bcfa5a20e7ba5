package com.torviren.quavero.util;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.torviren.quavero.tariff.BillCalculator;
import com.torviren.quavero.tariff.BillCalculatorSubClass;
import com.torviren.quavero.tariff.filters.Filter;
import com.torviren.quavero.tariff.filters.LocationFilter;

import java.lang.reflect.Type;

/**
 * Reads a bill calculator and binds it to the SIM or network country: a calculator that has no
 * location filter of its own only bills usage made in that country (or of unknown location).
 * The calculator is read as BillCalculatorSubClass, so this adapter is not called for it again.
 */
public class LocationFilterTypeAdapter implements JsonDeserializer<BillCalculator> {

    private final String simOrNetworkIso;

    public LocationFilterTypeAdapter(String simOrNetworkIso) {
        this.simOrNetworkIso = simOrNetworkIso;
    }

    @Override
    public BillCalculator deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
        BillCalculator calculator = context.deserialize(json, BillCalculatorSubClass.class);
        for (Filter filter : calculator.filters) {
            if (filter instanceof LocationFilter) {
                return calculator;
            }
        }
        calculator.filters.add(new LocationFilter(new String[]{simOrNetworkIso}, null, null, false));
        return calculator;
    }
}
