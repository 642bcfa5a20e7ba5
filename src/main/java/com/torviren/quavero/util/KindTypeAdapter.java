/*
 * Lets Gson round-trip polymorphic objects by tagging their JSON. Serializing writes the object
 * with its runtime class and adds a "kind" property holding the simple class name. Deserializing
 * builds a class name from the stored package prefix plus that "kind" value and loads it. The
 * prefix must therefore name the package of every tagged class and end with a dot.
 */
package com.torviren.quavero.util;

import java.lang.reflect.Type;

public class KindTypeAdapter implements com.google.gson.JsonSerializer<Object>, com.google.gson.JsonDeserializer<Object> {

    private String packagePrefix;


    public KindTypeAdapter(String packagePrefix) {
        this.packagePrefix = packagePrefix;
    }

    // Deserializes into the class named by the element's "kind" property
    @Override
    public Object deserialize(com.google.gson.JsonElement json, Type beanType, com.google.gson.JsonDeserializationContext context) {

        String kind = json.getAsJsonObject().get("kind").getAsString();

        try {
            // The prefix and kind are joined directly: a prefix of "a.b." and a kind of "Foo" load
            // "a.b.Foo". An unknown class is rethrown as a JsonParseException.
            return context.deserialize(json, Class.forName(this.packagePrefix + kind));
        } catch (ClassNotFoundException e) {
            throw new com.google.gson.JsonParseException(e);
        }
    }

    // Serializes and records the simple class name under "kind"
    @Override
    public com.google.gson.JsonElement serialize(Object src, Type typeOfSrc, com.google.gson.JsonSerializationContext context) {
        // Using src.getClass() serializes the concrete type's fields, which matches the simple
        // name recorded for deserialization.
        com.google.gson.JsonElement json = context.serialize(src, src.getClass());
        json.getAsJsonObject().addProperty("kind", src.getClass().getSimpleName());
        return json;
    }

}
