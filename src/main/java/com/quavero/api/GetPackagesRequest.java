package com.quavero.api;

import com.google.a.a.f.aa;
import com.google.a.a.f.ak;
import com.google.a.a.f.v;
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
    this.timestamp = ak.a(timestamp, "Required parameter timestamp must be specified.");
    this.iso = ak.a(iso, "Required parameter iso must be specified.");
  }

  public GetPackagesRequest setParameter(String parameterName, Object value) {
    // Calls super.b, not b, because b, c, d and e all forward here and calling b would recurse
    // without end.
    return (GetPackagesRequest) super.b(parameterName, value);
  }

  /** {@inheritDoc} */
  @Override
  public ApiRequest b(String parameterName, Object value) {
    return setParameter(parameterName, value);
  }

  /** {@inheritDoc} */
  @Override
  public com.google.a.a.b.c.a.c_2 c(String parameterName, Object value) {
    return setParameter(parameterName, value);
  }

  /** {@inheritDoc} */
  @Override
  public com.google.a.a.b.c.c_2 d(String parameterName, Object value) {
    return setParameter(parameterName, value);
  }

  /** {@inheritDoc} */
  @Override
  public v e(String parameterName, Object value) {
    return setParameter(parameterName, value);
  }

  @aa
  private java.lang.String timestamp;

  @aa
  private java.lang.String iso;

}
