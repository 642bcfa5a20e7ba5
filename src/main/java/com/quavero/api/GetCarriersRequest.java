package com.quavero.api;

import com.quavero.api.model.CarriersResponse;
import com.quavero.api.model.LookupRequest;

/**
* Request for the method "get_carriers", which posts a {@link LookupRequest} and returns a
* {@link CarriersResponse}.
*/
public class GetCarriersRequest extends ApiRequest<CarriersResponse> {

  private static final String REST_PATH = "get_carriers";

  /**
   * Create a request for the method "get_carriers".
   *
   * @param content the {@link com.quavero.api.model.LookupRequest}
   */
  protected GetCarriersRequest(
      ApiClient client, LookupRequest content) {
    // POST with the LookupRequest as the body. REST_PATH has no placeholders, so no path fields
    // are needed.
    super(
        client, "POST", REST_PATH, content, CarriersResponse.class);
    
  }

  public GetCarriersRequest setParameter(String parameterName, Object value) {
    // Calls super.set directly because the set override forwards here, and calling set would loop.
    // The cast throws if super.set does not return this request.
    return (GetCarriersRequest) super.set(parameterName, value);
  }

  /** {@inheritDoc} */
  @Override
  public ApiRequest set(String parameterName, Object value) {
    return setParameter(parameterName, value);
  }

}
