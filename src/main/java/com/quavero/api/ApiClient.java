package com.quavero.api;

import com.google.api.client.googleapis.GoogleUtils;
import com.google.api.client.googleapis.services.AbstractGoogleClientRequest;
import com.google.api.client.googleapis.services.json.AbstractGoogleJsonClient;
import com.google.api.client.util.Preconditions;
import com.quavero.api.model.LookupRequest;

import java.io.IOException;

/**
 * Client for the isapi service. Instances are created through {@link ApiClientBuilder#build()}.
 */
public class ApiClient extends AbstractGoogleJsonClient {
  static {
    // Requires google-api-client 1.15 or later.
    Preconditions.checkArgument(GoogleUtils.MAJOR_VERSION.intValue() == 1 && GoogleUtils.MINOR_VERSION.intValue() >= 15,
        "You are currently running with version %s of google-api-client. "
            + "You need at least version 1.15 of google-api-client to run version "
            + "1.19.1 of the isapi library.", GoogleUtils.VERSION);
  }

  /**
   * Package-private, so code outside this package gets a client only through
   * ApiClientBuilder.build().
   */
  ApiClient(ApiClientBuilder builder) {
    super(builder);
  }

  /**
   * This is the single per-request hook, since all three factory methods below pass their request
   * through it. It currently only defers to the superclass.
   */
  @Override
  protected void initialize(AbstractGoogleClientRequest<?> httpClientRequest) throws IOException {
    super.initialize(httpClientRequest);
  }

  /**
   * Creates and prepares a request for the method "get_carriers".
   *
   * @param content the {@link com.quavero.api.model.LookupRequest}
   * @return the request
   */
  public GetCarriersRequest newCarriersRequest(LookupRequest content) throws IOException {
    GetCarriersRequest result = new GetCarriersRequest(this, content);
    // The request goes through initialize() before it is returned, so setup added to the override above
    // reaches every request type.
    initialize(result);
    return result;
  }

  /**
   * Creates and prepares a request for the method "get_packages".
   *
   * @param timestamp
   * @param iso
   * @return the request
   */
  public GetPackagesRequest getPackages(String timestamp, String iso) throws IOException {
    GetPackagesRequest result = new GetPackagesRequest(this, timestamp, iso);
    initialize(result);
    return result;
  }

  /**
   * Creates and prepares a request for the method "get_std_list".
   *
   * @param iso
   * @return the request
   */
  public GetStdListRequest getStdList(String iso) throws IOException {
    GetStdListRequest result = new GetStdListRequest(this, iso);
    initialize(result);
    return result;
  }
  
}
