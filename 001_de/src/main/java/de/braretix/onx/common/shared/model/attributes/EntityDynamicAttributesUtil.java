/*
 * Recognizes the index field names of dynamic attributes by their "attr_" prefix and extracts the
 * attribute id that follows it.
 */
package de.braretix.onx.common.shared.model.attributes;

import de.braretix.onx.container.shared.model.EntityType;

import javax.annotation.Nonnull;

/**
 * The index fields of the entities' dynamic attributes ("attr_&lt;id&gt;").
 */
public final class EntityDynamicAttributesUtil {

  private static final String PREFIX = "attr_";

  private EntityDynamicAttributesUtil() {
  }

  public static boolean isEntityDynamicAttribute(final String fieldName) {
    return fieldName.startsWith(PREFIX);
  }

  @Nonnull
  @SuppressWarnings("unused")
  public static DynamicAttributeId getAttributeIdFromFieldName(final String fieldName, final EntityType entityType) {
    // Cuts off the prefix without checking it, so "attr_color" gives the id "color"; the entity
    // type does not affect the result.
    return new DynamicAttributeId(fieldName.substring(PREFIX.length()));
  }
}
