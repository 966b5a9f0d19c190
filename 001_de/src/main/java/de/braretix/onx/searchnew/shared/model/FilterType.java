package de.braretix.onx.searchnew.shared.model;

import de.braretix.onx.container.shared.model.EntityType;

import java.io.Serializable;

import javax.annotation.ParametersAreNonnullByDefault;

/**
 * What a search looks for: here the entities of one type (see {@link FilterTypes}).
 */
@ParametersAreNonnullByDefault
public final class FilterType implements Serializable {

  private static final long serialVersionUID = 1L;

  private EntityType _entityType;

  /** For GWT serialization. */
  FilterType() {
  }

  /**
   * Package-private: other code gets instances through FilterTypes.getByEntityType.
   */
  FilterType(final EntityType entityType) {
    _entityType = entityType;
  }

  /** @return the entity type whose entities the filter keeps */
  public EntityType getEntityType() {
    return _entityType;
  }

  @Override
  public boolean equals(final Object o) {
    // Equal by entity type alone, so two instances for the same type match in sets and maps.
    return o instanceof FilterType && ((FilterType) o)._entityType.equals(_entityType);
  }

  @Override
  public int hashCode() {
    return _entityType.hashCode();
  }

  @Override
  public String toString() {
    return "ENTITY " + _entityType;
  }
}
