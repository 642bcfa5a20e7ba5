package com.torviren.quavero.util;

import java.lang.reflect.Type;

public class KindTypeAdapter implements com.google.b.af<Object>, com.google.b.x<Object> {

    /**
     * The kind is appended directly, so this must end with the separator, e.g. "com.x." plus "Foo"
     * gives "com.x.Foo".
     */
    private String packagePrefix;


    public KindTypeAdapter(String packagePrefix) {
        this.packagePrefix = packagePrefix;
    }

    // Deserializes into the class named by the element's "kind" property
    @Override
    public Object a(com.google.b.y json, Type beanType, com.google.b.w context) {

        // The target class name is this prefix plus the element's "kind" string.
        String kind = json.k().b("kind").b();

        try {
            return context.a(json, Class.forName(this.packagePrefix + kind));
        } catch (ClassNotFoundException e) {
            // An unknown kind is rethrown wrapped, with the lookup failure as cause.
            throw new com.google.b.ac(e);
        }
    }

    // Serializes and records the simple class name under "kind"
    @Override
    public com.google.b.y a(Object src, Type typeOfSrc, com.google.b.ae context) {
        com.google.b.y json = context.a(src, src.getClass());
        // Only the simple name is written, so a round trip needs every class in the prefix's
        // package.
        json.k().a("kind", src.getClass().getSimpleName());
        return json;
    }

}
