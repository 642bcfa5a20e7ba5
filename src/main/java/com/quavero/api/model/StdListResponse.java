package com.quavero.api.model;

import com.google.a.a.f.aa;
import com.google.a.a.f.v;

/**
 * Model definition for StdListResponse, the result of the "get_std_list" request.
 */
public final class StdListResponse extends com.google.a.a.d.b_2 {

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
    // This is a Boolean, not a boolean, so null is possible. Unboxing it without a check throws
    // NullPointerException.
    return success;
  }

  /** Sets a field by name. */
  public StdListResponse set(String fieldName, Object value) {
    return (StdListResponse) super.b(fieldName, value);
  }

  /** Returns a copy of this object. */
  public StdListResponse copy() {
    return (StdListResponse) super.b();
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
    // Every copy route ends in copy() and its single cast.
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
