package de.braretix.onx.design.shared.model;

import java.io.Serializable;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * The id of a theme, a UUID.
 */
@ParametersAreNonnullByDefault
public final class ThemeId implements Serializable {

  private static final long serialVersionUID = 1L;

  private String _id;

  /** For GWT serialization. */
  ThemeId() {
  }

  public ThemeId(final UUID id) {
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
    return o instanceof ThemeId && ((ThemeId) o)._id.equals(_id);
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
