package de.braretix.onx.common.presentation.client;

import de.braretix.onx.common.shared.model.BadgeField;

/**
 * Names a result's field for the user ("" when it has no name to show).
 */
public interface FieldNameResolver {

  /**
   * Never null; a field without a shown name gives "".
   */
  String resolveFieldName(BadgeField field);
}
