package de.braretix.onx.container.shared.model;

/**
 * Whether the entities of a type have a duration (start and end), and with what precision.
 */
public enum EntityDurationTimeOption {
  /**
   * Entities of the type have no start and end; the other two constants differ in precision.
   */
  OFF,
  DATE,
  DATE_TIME
}
