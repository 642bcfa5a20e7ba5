package com.quavero.api;

import com.google.api.client.util.Key;
import com.google.api.client.util.Preconditions;
import com.quavero.api.model.PackagesResponse;

/**
* Request for the method "get_packages", which returns a {@link PackagesResponse}.
*/
public class GetPackagesRequest extends ApiRequest<PackagesResponse> {

  /**
   * The placeholder names match the timestamp and iso fields declared below, so rename both
   * together.
   */
  private static final String REST_PATH = "get_packages/{timestamp}/{iso}";

  /**
   * Create a request for the method "get_packages".
   *
   * @param timestamp
   * @param iso
   */
  protected GetPackagesRequest(
      ApiClient client, java.lang.String timestamp, java.lang.String iso) {
    // A GET carries no body, hence the null content.
    super(
        client, "GET", REST_PATH, null, PackagesResponse.class);
    // Both arguments are passed with messages marking them as required. This happens after super
    // has already run.
    this.timestamp = Preconditions.checkNotNull(timestamp, "Required parameter timestamp must be specified.");
    this.iso = Preconditions.checkNotNull(iso, "Required parameter iso must be specified.");
  }

  public GetPackagesRequest setParameter(String parameterName, Object value) {
    // Calls super.set, not set, because the set override forwards here and calling set would
    // recurse without end.
    return (GetPackagesRequest) super.set(parameterName, value);
  }

  /** {@inheritDoc} */
  @Override
  public ApiRequest set(String parameterName, Object value) {
    return setParameter(parameterName, value);
  }

  @Key
  private java.lang.String timestamp;

  @Key
  private java.lang.String iso;

}
