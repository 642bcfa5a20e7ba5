// Stand-in for Google Play services (needs the Play services app, not served here): an OAuth scope
// asked for by a GoogleApiClient. No sign-in is rebuilt, so it is only recorded.
package com.google.android.gms.common.api;

public final class Scope {
    private final String uri;

    public Scope(String uri) {
        this.uri = uri;
    }

    @Override
    public String toString() {
        return uri;
    }
}
