package com.quavero.api.model;

import com.google.a.a.f.aa;
import com.google.a.a.f.v;

import java.util.List;

/**
 * Model definition for LookupRequest, the JSON body of the "get_carriers" request.
 */
public final class LookupRequest extends com.google.a.a.d.b_2 {

  /**
   * The value may be {@code null}.
   */
  @aa
  private String owner;

  /**
   * The value may be {@code null}.
   */
  @aa(a = "to_lookup")
  private List<String> toLookup;

  /**
   * @param owner owner or {@code null} for none
   */
  public LookupRequest setOwner(String owner) {
    this.owner = owner;
    return this;
  }

  /**
   * @param toLookup toLookup or {@code null} for none
   */
  public LookupRequest setToLookup(List<String> toLookup) {
    // The caller's list object itself is stored, not a copy, so later changes to that list show up
    // in this request.
    this.toLookup = toLookup;
    return this;
  }

  /** Sets a field by name. */
  public LookupRequest set(String fieldName, Object value) {
    // The cast holds only if super.b returns this object. b and e below forward here, so calling
    // them instead would loop.
    return (LookupRequest) super.b(fieldName, value);
  }

  /** Returns a copy of this object. */
  public LookupRequest copy() {
    return (LookupRequest) super.b();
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
    // clone(), b() and c() all end in copy(), so every copy route uses the same super.b() call.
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
