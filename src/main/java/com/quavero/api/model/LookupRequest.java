package com.quavero.api.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

import java.util.List;

/**
 * Model definition for LookupRequest, the JSON body of the "get_carriers" request.
 */
public final class LookupRequest extends GenericJson {

  /**
   * The value may be {@code null}.
   */
  @Key
  private String owner;

  /**
   * The value may be {@code null}.
   */
  @Key("to_lookup")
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
    // The cast holds only if super.set returns this object. Calling set instead of super.set
    // would loop.
    return (LookupRequest) super.set(fieldName, value);
  }

  /** Returns a copy of this object. */
  public LookupRequest copy() {
    return (LookupRequest) super.clone();
  }

  /** {@inheritDoc} */
  @Override
  public LookupRequest clone() {
    // clone() ends in copy(), so every copy route uses the same super.clone() call.
    return copy();
  }
}
