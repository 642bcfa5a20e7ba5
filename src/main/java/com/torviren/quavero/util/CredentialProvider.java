/*
 * Builds an ApiClient with Android's compatible HTTP transport, Gson for JSON and a fixed
 * application name. The root URL can be overridden through a default preference.
 */
package com.torviren.quavero.util;

import android.content.Context;
import android.preference.PreferenceManager;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.json.gson.GsonFactory;

import com.quavero.api.ApiClient;
import com.quavero.api.ApiClientBuilder;

public class CredentialProvider {

    private static String clientId = "server:client_id:YOUR_CLIENT_ID.apps.googleusercontent.com";
    private static String applicationName = "intellistatsapp";

    /** Default preference holding the server's root URL; without it the builder's own applies. */
    public static final String KEY_ROOT_URL = "api_root_url";

    /**
     * Each call builds a new client; nothing is cached.
     */
    public static ApiClient getCredential( Context context ) {
        return buildCredential(context);
    }

    private static ApiClient buildCredential( Context context ) {

        ApiClientBuilder apiClientBuilder = new ApiClientBuilder(
                AndroidHttp.newCompatibleTransport(),
                new GsonFactory(),
                null);
        apiClientBuilder.setApplicationName(applicationName);
        // Read on every call, so a changed preference applies to clients built afterwards.
        String rootUrl = PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_ROOT_URL, null);
        if (rootUrl != null) {
            apiClientBuilder.setRootUrl(rootUrl);
        }
        ApiClient apiClient = apiClientBuilder.build();

        return apiClient;
    }



}
