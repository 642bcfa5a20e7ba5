/*
 * Gson adapter that picks the concrete tariff offer class from the "type" values in an offer's
 * "calculators" array. One shared type selects the call, sms or data class, and mixed types select
 * the combo class. Any failure is logged and rethrown as a JsonParseException. Serializing simply
 * uses the runtime class.
 */
package com.torviren.quavero.util;

import android.util.Log;

import com.torviren.quavero.tariff.plans.TariffOfferCall;
import com.torviren.quavero.tariff.plans.TariffOfferCombo;
import com.torviren.quavero.tariff.plans.TariffOfferData;
import com.torviren.quavero.tariff.plans.TariffOfferSms;

import java.lang.reflect.Type;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TariffOfferAdapter implements com.google.gson.JsonSerializer<Object>, com.google.gson.JsonDeserializer<Object> {

    /**
     * Static, so all adapter instances share one map. It maps lowercase type names to offer
     * classes.
     */
    private static final Map<String, Class<?>> typeToClass = new ConcurrentHashMap<>();

    {
        // This instance initializer runs for every new adapter and puts the same four entries into
        // the shared map again.
        try {
            typeToClass.put("call", Class.forName(TariffOfferCall.class.getName()));
            typeToClass.put("sms", Class.forName(TariffOfferSms.class.getName()));
            typeToClass.put("data", Class.forName(TariffOfferData.class.getName()));
            typeToClass.put("combo", Class.forName(TariffOfferCombo.class.getName()));

        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    public TariffOfferAdapter() {
    }

    // Picks the offer class from the calculator types; mixed types make a combo offer
    @Override
    public Object deserialize(com.google.gson.JsonElement json, Type beanType, com.google.gson.JsonDeserializationContext context) {
        try{
            com.google.gson.JsonElement tariffs = json.getAsJsonObject().get("calculators");

            Class klass=null;
            String previousType=null;
            // Compares each type with the previous one, ignoring case. The first mismatch selects
            // combo and stops. Types ["data","DATA"] keep data, while ["call","sms"] become combo.
            for(com.google.gson.JsonElement tariff : tariffs.getAsJsonArray()){
                String currentType=tariff.getAsJsonObject().get("type").getAsString();
                if(previousType!=null){
                    if(!previousType.equalsIgnoreCase(currentType)){
                        klass=typeToClass.get("combo");
                        break;
                    }

                }

                previousType=currentType;
            }

            // With no mismatch, the last type, lower-cased, selects the class. An empty array
            // leaves previousType null, and the resulting exception is caught below.
            return context.deserialize(json, klass!=null ? klass : typeToClass.get(previousType.toLowerCase(Locale.US)));
        }catch (Exception e){
            // Logs the error and the JSON that failed, then throws a JsonParseException with an
            // empty message.
            Log.d("JsonError",e.toString());
            Log.d("JsonError",json.toString());
            throw new com.google.gson.JsonParseException("");
        }



    }

    @Override
    public com.google.gson.JsonElement serialize(Object src, Type typeOfSrc, com.google.gson.JsonSerializationContext context) {
        // Serializes with the runtime class, so the concrete offer's fields are written.
        return context.serialize(src, src.getClass());
    }

}
