package de.braretix.onx.common.shared.model.action;

import de.braretix.onx.container.shared.model.EntityType;

import java.io.Serializable;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * The actions that belong to something, such as an entity type.
 */
@ParametersAreNonnullByDefault
public final class Actions {

  private Actions() {
  }

  /** Creating an entity of the given type. */
  @Nonnull
  public static Action entityCreate(final EntityType entityType) {
    // Each call makes a new object, but equal types give equal actions, so they work in sets and
    // as map keys.
    return new EntityCreateAction(entityType);
  }

  /**
   * Creating an entity of a type; equal for equal types.
   */
  @ParametersAreNonnullByDefault
  static final class EntityCreateAction implements Action, Serializable {

    private static final long serialVersionUID = 1L;

    private EntityType _entityType;

    /** For GWT serialization. */
    EntityCreateAction() {
    }

    EntityCreateAction(final EntityType entityType) {
      _entityType = entityType;
    }

    @Override
    public boolean isAdministrative() {
      // Creating an entity is never administrative, whatever the type.
      return false;
    }

    @Override
    public boolean equals(final Object o) {
      // Two actions are equal exactly when their entity types are equal.
      return o instanceof EntityCreateAction && ((EntityCreateAction) o)._entityType.equals(_entityType);
    }

    @Override
    public int hashCode() {
      return _entityType.hashCode();
    }

    @Override
    public String toString() {
      // Prints "ENTITY_CREATE " followed by the entity type's own toString.
      return "ENTITY_CREATE " + _entityType;
    }
  }
}
