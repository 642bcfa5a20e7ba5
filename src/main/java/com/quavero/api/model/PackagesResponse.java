package com.quavero.api.model;

import com.google.a.a.f.aa;
import com.google.a.a.f.v;

/**
 * Model definition for PackagesResponse, the result of the "get_packages" request.
 */
public final class PackagesResponse extends com.google.a.a.d.b_2 {

  /**
   * The value may be {@code null}.
   */
  @aa
  private String data;

  /**
   * The value may be {@code null}.
   */
  @aa
  private String msg;

  /**
   * The value may be {@code null}.
   */
  @aa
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
    return (PackagesResponse) super.b(fieldName, value);
  }

  /** Returns a copy of this object. */
  public PackagesResponse copy() {
    return (PackagesResponse) super.b();
  }

  /** {@inheritDoc} */
  @Override
  public com.google.a.a.d.b_2 b(String fieldName, Object value) {
    return set(fieldName, value);
  }

  /** {@inheritDoc} */
  @Override
  public com.google.a.a.d.b_2 b() {
    return copy();
  }

  /** {@inheritDoc} */
  @Override
  public Object clone() {
    // clone(), b() and c() all go through copy(), so one cast covers every copy route.
    return copy();
  }

  /** {@inheritDoc} */
  @Override
  public v e(String fieldName, Object value) {
    return set(fieldName, value);
  }

  /** {@inheritDoc} */
  @Override
  public v c() {
    return copy();
  }
}
