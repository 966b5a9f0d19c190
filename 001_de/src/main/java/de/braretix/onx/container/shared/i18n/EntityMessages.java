package de.braretix.onx.container.shared.i18n;

/**
 * Texts of an entity type's navigator.
 */
public interface EntityMessages {

  String showNavigatorContent();
}
