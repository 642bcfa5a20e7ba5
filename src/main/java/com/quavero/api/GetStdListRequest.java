package com.quavero.api;

import com.google.a.a.f.aa;
import com.google.a.a.f.ak;
import com.google.a.a.f.v;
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
    this.iso = ak.a(iso, "Required parameter iso must be specified.");
  }

  public GetStdListRequest setParameter(String parameterName, Object value) {
    // Calls super.b, not b, because the b, c, d and e overrides all forward here. The cast throws
    // if super.b returns anything but this request.
    return (GetStdListRequest) super.b(parameterName, value);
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
  private java.lang.String iso;

}
