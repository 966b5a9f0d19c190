package de.braretix.onx.container.shared.i18n;

/**
 * Texts of the entities.
 */
public interface EntityConstants {

  String monthViewLink();
}
