package com.torviren.quavero.util;

import android.content.Context;

import com.quavero.api.ApiClient;
import com.quavero.api.ApiClientBuilder;

public class CredentialProvider {

    private static String clientId = "server:client_id:YOUR_CLIENT_ID.apps.googleusercontent.com";
    private static String applicationName = "intellistatsapp";

    /**
     * A new ApiClient is built on every call; callers that need a single instance must keep it
     * themselves.
     */
    public static ApiClient getCredential( Context context ) {
        return buildCredential(context);
    }

    private static ApiClient buildCredential( Context context ) {

        ApiClientBuilder apiClientBuilder = new ApiClientBuilder(
                com.google.a.a.a.a.a.a_2.a(),
                new com.google.a.a.d.a.a_2(),
                null);
        apiClientBuilder.c(applicationName);
        ApiClient apiClient = apiClientBuilder.build();

        return apiClient;
    }



}
