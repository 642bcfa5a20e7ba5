package com.quavero.api;

import com.google.api.client.util.Key;
import com.google.api.client.util.Preconditions;
import com.quavero.api.model.StdListResponse;

/**
* Request for the method "get_std_list", which returns a {@link StdListResponse}.
*/
public class GetStdListRequest extends ApiRequest<StdListResponse> {

  /**
   * {iso} matches the iso field below, so keep the two names in step.
   */
  private static final String REST_PATH = "get_std_list/{iso}";

  /**
   * Create a request for the method "get_std_list".
   *
   * @param iso
   */
  protected GetStdListRequest(
      ApiClient client, java.lang.String iso) {
    // A GET without a body, so content is null.
    super(
        client, "GET", REST_PATH, null, StdListResponse.class);
    this.iso = Preconditions.checkNotNull(iso, "Required parameter iso must be specified.");
  }

  public GetStdListRequest setParameter(String parameterName, Object value) {
    // Calls super.set, not set, because the set override forwards here. The cast throws
    // if super.set returns anything but this request.
    return (GetStdListRequest) super.set(parameterName, value);
  }

  /** {@inheritDoc} */
  @Override
  public ApiRequest set(String parameterName, Object value) {
    return setParameter(parameterName, value);
  }

  @Key
  private java.lang.String iso;

}
