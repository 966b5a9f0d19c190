package com.ellebex.superoperty;

/**
 * Told when a setting's value changed; it reads the new value from the settings.
 */
@FunctionalInterface
public interface SuperopertyChangeListener {

  /**
   * Gets the property whose value changed; the new value is read from the settings.
   */
  void superopertyChange(Property property);
}
