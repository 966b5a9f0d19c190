package de.braretix.onx.container.presentation.client;

import de.braretix.onx.common.shared.model.attributes.DynamicAttributeId;
import de.braretix.onx.container.shared.model.EntityType;

import javax.annotation.Nonnull;

/**
 * The client factory of the entities.
 */
public class EntityClientFactory {

  /** The names of an entity type's dynamic attributes. */
  @FunctionalInterface
  public interface DynamicAttributeMessages {

    String name(DynamicAttributeId attributeId);
  }

  /**
   * @return the names of the type's dynamic attributes; the entity app that defines them is
   * outside, so an attribute is named by its id
   */
  @Nonnull
  @SuppressWarnings("unused")
  public DynamicAttributeMessages getDynamicAttributeMessages(final EntityType entityType,
      final DynamicAttributeId attributeId) {
    // Both parameters are ignored. Every attribute of every type is named by its raw id, so the
    // names are never localized.
    return DynamicAttributeId::getId;
  }
}
