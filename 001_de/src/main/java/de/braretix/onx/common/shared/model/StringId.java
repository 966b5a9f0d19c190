package de.braretix.onx.common.shared.model;

import java.io.Serializable;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * An id that is a plain string of its app; ids of different kinds are never equal.
 */
@ParametersAreNonnullByDefault
public abstract class StringId implements Serializable {

  private static final long serialVersionUID = 1L;

  private String _id;

  /** For GWT serialization. */
  protected StringId() {
  }

  protected StringId(final String id) {
    _id = id;
  }

  @Nonnull
  public String getId() {
    return _id;
  }

  @Nonnull
  public String asString() {
    return _id;
  }

  @Override
  public boolean equals(final Object o) {
    // Compares classes, not instanceof. Two different subclasses holding the same string are
    // different ids.
    return o != null && o.getClass() == getClass() && ((StringId) o)._id.equals(_id);
  }

  @Override
  public int hashCode() {
    // Consistent with equals. Ids of different kinds with the same string share a hash but stay
    // unequal.
    return _id.hashCode();
  }

  @Override
  public String toString() {
    return _id;
  }
}
