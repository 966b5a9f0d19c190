package de.braretix.onx.searchnew.shared.model;

import com.google.common.base.Function;

import de.braretix.onx.container.shared.model.EntityType;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * The filter types of a search.
 */
@ParametersAreNonnullByDefault
public final class FilterTypes {

  /** The entity type of a filter type; null for none. */
  public static final Function<FilterType, EntityType> TO_ENTITY_TYPE =
      filterType -> filterType == null ? null : filterType.getEntityType();

  private FilterTypes() {
  }

  /** The filter type that looks for the entities of the given type. */
  @Nonnull
  public static FilterType getByEntityType(final EntityType entityType) {
    // A new instance per call; compare with equals, not ==, since equal types give distinct
    // objects.
    return new FilterType(entityType);
  }
}
