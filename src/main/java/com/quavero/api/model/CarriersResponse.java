package com.quavero.api.model;

import com.google.api.client.json.JsonString;
import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

/**
 * Model definition for CarriersResponse, the result of the "get_carriers" request.
 */
public final class CarriersResponse extends GenericJson {

  /**
   * The value may be {@code null}.
   */
  @Key
  private java.util.List<java.lang.String> results;

  /**
   * The value may be {@code null}.
   */
  @JsonString @Key("results_count")
  private Long resultsCount;

  /**
   * The value may be {@code null}.
   */
  @Key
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
    return (CarriersResponse) super.set(fieldName, value);
  }

  /** Returns a copy of this object. */
  public CarriersResponse copy() {
    return (CarriersResponse) super.clone();
  }

  /** {@inheritDoc} */
  @Override
  public CarriersResponse clone() {
    // clone() goes through copy(), so one cast covers every copy route.
    return copy();
  }
}
