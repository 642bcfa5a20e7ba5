package com.quavero.api.model;

import com.google.a.a.d.l;
import com.google.a.a.f.aa;
import com.google.a.a.f.v;

/**
 * Model definition for CarriersResponse, the result of the "get_carriers" request.
 */
public final class CarriersResponse extends com.google.a.a.d.b_2 {

  /**
   * The value may be {@code null}.
   */
  @aa
  private java.util.List<java.lang.String> results;

  /**
   * The value may be {@code null}.
   */
  @l @aa(a = "results_count")
  private Long resultsCount;

  /**
   * The value may be {@code null}.
   */
  @aa
  private String status;

  /**
   * @return value or {@code null} for none
   */
  public java.util.List<java.lang.String> getResults() {
    // Null and an empty list are distinct values here; a null check is needed before iterating.
    return results;
  }

  /**
   * @return value or {@code null} for none
   */
  public Long getResultsCount() {
    // Returns a boxed Long that may be null. Unboxing it into a long without a check throws
    // NullPointerException.
    return resultsCount;
  }

  /**
   * @return value or {@code null} for none
   */
  public String getStatus() {
    return status;
  }

  /** Sets a field by name. */
  public CarriersResponse set(String fieldName, Object value) {
    return (CarriersResponse) super.b(fieldName, value);
  }

  /** Returns a copy of this object. */
  public CarriersResponse copy() {
    return (CarriersResponse) super.b();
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
