package com.quavero.api.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

/**
 * Model definition for PackagesResponse, the result of the "get_packages" request.
 */
public final class PackagesResponse extends GenericJson {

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
    // This is a Boolean, not a boolean, so null, true and false are three states. Unboxing null
    // throws NullPointerException.
    return success;
  }

  /** Sets a field by name. */
  public PackagesResponse set(String fieldName, Object value) {
    return (PackagesResponse) super.set(fieldName, value);
  }

  /** Returns a copy of this object. */
  public PackagesResponse copy() {
    return (PackagesResponse) super.clone();
  }

  /** {@inheritDoc} */
  @Override
  public PackagesResponse clone() {
    // clone() goes through copy(), so one cast covers every copy route.
    return copy();
  }
}
