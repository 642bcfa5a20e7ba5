package com.quavero.api;

import com.google.a.a.f.ak;
import com.quavero.api.model.LookupRequest;

/**
 * Client for the isapi service. Instances are created through {@link ApiClientBuilder#build()}.
 */
public class ApiClient extends com.google.a.a.b.c.a.a_2 {
  static {
    // Requires google-api-client 1.15 or later.
    ak.b(com.google.a.a.b.a_2.a.intValue() == 1 && com.google.a.a.b.a_2.b.intValue() >= 15,
        "You are currently running with version %s of google-api-client. "
            + "You need at least version 1.15 of google-api-client to run version "
            + "1.19.1 of the isapi library.", com.google.a.a.b.a_2.d);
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
  protected void a(com.google.a.a.b.c.c_2<?> httpClientRequest) {
    super.a(httpClientRequest);
  }

  /**
   * Creates and prepares a request for the method "get_carriers".
   *
   * @param content the {@link com.quavero.api.model.LookupRequest}
   * @return the request
   */
  public GetCarriersRequest newCarriersRequest(LookupRequest content) {
    GetCarriersRequest result = new GetCarriersRequest(this, content);
    // The request goes through a() before it is returned, so setup added to the override above
    // reaches every request type.
    a(result);
    return result;
  }

  /**
   * Creates and prepares a request for the method "get_packages".
   *
   * @param timestamp
   * @param iso
   * @return the request
   */
  public GetPackagesRequest newPackagesRequest(String timestamp, String iso) {
    GetPackagesRequest result = new GetPackagesRequest(this, timestamp, iso);
    a(result);
    return result;
  }

  /**
   * Creates and prepares a request for the method "get_std_list".
   *
   * @param iso
   * @return the request
   */
  public GetStdListRequest newStdListRequest(String iso) {
    GetStdListRequest result = new GetStdListRequest(this, iso);
    a(result);
    return result;
  }
  
}
