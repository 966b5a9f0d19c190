package de.braretix.onx.container.shared.i18n;

import de.braretix.onx.container.shared.model.EntityType;

/**
 * Texts of the entities.
 */
public interface EntityConstants {

  /**
   * Each method answers one text; only entity takes an argument.
   */
  String monthViewLink();

  /** {0}: the entity type */
  String entity(EntityType type);

  String infoWidgetComponent();

  String tags();

  String location();
}
