/*
 * Stores a UUID as its canonical string and parses it back into a new UUID on each getId call.
 * asString and toString return the stored string.
 */
package de.braretix.onx.common.shared.model;

import java.io.Serializable;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * An id that is a UUID; ids of different kinds are never equal.
 */
@ParametersAreNonnullByDefault
public abstract class UuidId implements Serializable {

  private static final long serialVersionUID = 1L;

  private String _id;

  /** For GWT serialization. */
  protected UuidId() {
  }

  protected UuidId(final UUID id) {
    _id = id.toString();
  }

  @Nonnull
  public UUID getId() {
    return UUID.fromString(_id);
  }

  @Nonnull
  public String asString() {
    return _id;
  }

  @Override
  public boolean equals(final Object o) {
    // Compares exact classes, so two subclasses holding the same UUID are not equal.
    return o != null && o.getClass() == getClass() && ((UuidId) o)._id.equals(_id);
  }

  @Override
  public int hashCode() {
    return _id.hashCode();
  }

  @Override
  public String toString() {
    return _id;
  }
}
