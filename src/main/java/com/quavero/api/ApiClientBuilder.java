package com.quavero.api;

import com.google.api.client.googleapis.services.json.AbstractGoogleJsonClient;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;

/**
* <p>
* A builder for {@link ApiClient}.
* </p>
*/
public final class ApiClientBuilder extends AbstractGoogleJsonClient.Builder {
	/**
	 * <p>
	 * Builds a new instance of {@link ApiClient}.
	 * </p>
	 * 
	 * @return the API client instance
	 */
	public ApiClient build() {
		return new ApiClient(this);
	}

	/**
	 * Calls super.setRootUrl, so chained calls keep returning ApiClientBuilder.
	 */
	@Override
	public ApiClientBuilder setRootUrl(final String rootUrl) {
		return (ApiClientBuilder) super.setRootUrl(rootUrl);
	}

	@Override
	public ApiClientBuilder setServicePath(final String servicePath) {
		return (ApiClientBuilder) super.setServicePath(servicePath);
	}

	@Override
	public ApiClientBuilder setApplicationName(final String applicationName) {
		return (ApiClientBuilder) super.setApplicationName(applicationName);
	}

	/**
	 * <p>
	 * Creates an instance of the builder for the service's root URL and service path, but does not
	 * construct the client instance, for which you can use {@link #build()}.
	 * </p>
	 *
	 * @param transport HTTP transport
	 * @param jsonFactory JSON factory
	 * @param httpRequestInitializer HTTP request initializer or {@code null} for none
	 */
	public ApiClientBuilder(HttpTransport transport, JsonFactory jsonFactory,
			HttpRequestInitializer httpRequestInitializer) {
		// The root URL and service path given here are the defaults. setRootUrl and setServicePath
		// replace them before build().
		super(
				transport,
				jsonFactory,
				"https://backend-service.example/_ah/api/", 
				"isapi/v2/",
				httpRequestInitializer, 
				false);
	}
}
