package de.braretix.onx.container.shared.model;

import com.google.common.collect.ImmutableSet;

import java.io.Serializable;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * What the left menu's create button offers: the entity types the user may create, and the entity
 * that a new one goes under unless the user picks another.
 */
@ParametersAreNonnullByDefault
public class MenuCreateEntityInfo implements Serializable {

  private static final long serialVersionUID = 1L;

  private ImmutableSet<EntityType> _allowedEntityTypes;
  /**
   * Null when no entity is preset.
   */
  @Nullable
  private EntityId _defaultEntityId;

  /** For GWT serialization. */
  MenuCreateEntityInfo() {
  }

  public MenuCreateEntityInfo(final ImmutableSet<EntityType> allowedEntityTypes,
      @Nullable final EntityId defaultEntityId) {
    _allowedEntityTypes = allowedEntityTypes;
    _defaultEntityId = defaultEntityId;
  }

  /** True when the user may create no entity at all. */
  public boolean isEmpty() {
    // Only the types decide; a default entity alone does not make the offer non-empty.
    return _allowedEntityTypes.isEmpty();
  }

  @Nonnull
  public ImmutableSet<EntityType> getAllowedEntityTypes() {
    return _allowedEntityTypes;
  }

  @CheckForNull
  public EntityId getDefaultEntityId() {
    return _defaultEntityId;
  }
}
