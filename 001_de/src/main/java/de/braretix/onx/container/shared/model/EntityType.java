/*
 * A value type identified only by its name. equals and hashCode read nothing but _name, so two
 * instances made from the same name are interchangeable as map keys or set members. toString
 * yields the bare name.
 */
package de.braretix.onx.container.shared.model;

import java.io.Serializable;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * The type of an entity, known by its name.
 */
@ParametersAreNonnullByDefault
public final class EntityType implements Serializable {

  private static final long serialVersionUID = 1L;

  private String _name;

  /** For GWT serialization. */
  EntityType() {
  }

  public EntityType(final String name) {
    _name = name;
  }

  @Nonnull
  public String getName() {
    return _name;
  }

  @Override
  public boolean equals(final Object o) {
    // instanceof is false for null, so equals(null) returns false without reading the name.
    return o instanceof EntityType && ((EntityType) o)._name.equals(_name);
  }

  @Override
  public int hashCode() {
    return _name.hashCode();
  }

  @Override
  public String toString() {
    return _name;
  }
}
