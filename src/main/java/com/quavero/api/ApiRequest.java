package com.quavero.api;

import com.google.api.client.googleapis.services.json.AbstractGoogleJsonClientRequest;

/**
 * Base of the isapi requests: a JSON request of {@link ApiClient} whose response parses into T.
 */
public abstract class ApiRequest<T> extends AbstractGoogleJsonClientRequest<T> {

  /**
   * @param client the client
   * @param method HTTP method
   * @param uriTemplate URI template for the path relative to the service path
   * @param content the body, or {@code null} for none
   * @param responseClass the type of the response
   */
  protected ApiRequest(ApiClient client, String method, String uriTemplate, Object content,
      Class<T> responseClass) {
    super(client, method, uriTemplate, content, responseClass);
  }

  @Override
  public ApiRequest<T> set(String parameterName, Object value) {
    return (ApiRequest<T>) super.set(parameterName, value);
  }
}
