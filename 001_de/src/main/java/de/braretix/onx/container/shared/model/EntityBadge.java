package de.braretix.onx.container.shared.model;

/**
 * An entity as a badge, e.g. an appointment of the calendar.
 */
public interface EntityBadge {
}
