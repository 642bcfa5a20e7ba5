package com.quavero.api;

import com.google.a.a.c.t;
import com.google.a.a.c.z;

/**
* <p>
* A builder for {@link ApiClient}.
* </p>
*/
public final class ApiClientBuilder extends com.google.a.a.b.c.a.b_2 {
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
	 * Calls super.e rather than e, because the override of e below forwards here and calling it
	 * would recurse without end.
	 */
	public ApiClientBuilder setRootUrl(final String rootUrl) {
		return (ApiClientBuilder) super.e(rootUrl);
	}

	public ApiClientBuilder setServicePath(final String servicePath) {
		return (ApiClientBuilder) super.d(servicePath);
	}

	public ApiClientBuilder setApplicationName(final String applicationName) {
		return (ApiClientBuilder) super.f(applicationName);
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
	public ApiClientBuilder(z transport, com.google.a.a.d.d_2 jsonFactory,
			t httpRequestInitializer) {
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

	/** {@inheritDoc} */
	@Override
	public com.google.a.a.b.c.a.b_2 d(String servicePath) {
		// The overrides route the superclass methods to the typed setters, so chained calls keep
		// returning ApiClientBuilder. g, h and i end in super.d, super.e and super.f.
		return setServicePath(servicePath);
	}

	/** {@inheritDoc} */
	@Override
	public com.google.a.a.b.c.a.b_2 e(String rootUrl) {
		return setRootUrl(rootUrl);
	}

	/** {@inheritDoc} */
	@Override
	public com.google.a.a.b.c.a.b_2 f(String applicationName) {
		return setApplicationName(applicationName);
	}

	/** {@inheritDoc} */
	@Override
	public com.google.a.a.b.c.b_2 g(String servicePath) {
		return setServicePath(servicePath);
	}

	/** {@inheritDoc} */
	@Override
	public com.google.a.a.b.c.b_2 h(String rootUrl) {
		return setRootUrl(rootUrl);
	}

	/** {@inheritDoc} */
	@Override
	public com.google.a.a.b.c.b_2 i(String applicationName) {
		return setApplicationName(applicationName);
	}
}
