package com.quavero.api.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

/**
 * Model definition for StdListResponse, the result of the "get_std_list" request.
 */
public final class StdListResponse extends GenericJson {

  /**
   * The value may be {@code null}.
   */
  @Key
  private String data;

  /**
   * The value may be {@code null}.
   */
  @Key
  private String msg;

  /**
   * The value may be {@code null}.
   */
  @Key
  private Boolean success;

  /**
   * @return value or {@code null} for none
   */
  public String getData() {
    // data stays a raw String, and nothing in this class parses it.
    return data;
  }

  /**
   * @return value or {@code null} for none
   */
  public Boolean getSuccess() {
    // This is a Boolean, not a boolean, so null is possible. Unboxing it without a check throws
    // NullPointerException.
    return success;
  }

  /** Sets a field by name. */
  public StdListResponse set(String fieldName, Object value) {
    return (StdListResponse) super.set(fieldName, value);
  }

  /** Returns a copy of this object. */
  public StdListResponse copy() {
    return (StdListResponse) super.clone();
  }

  /** {@inheritDoc} */
  @Override
  public StdListResponse clone() {
    // Every copy route ends in copy() and its single cast.
    return copy();
  }
}
