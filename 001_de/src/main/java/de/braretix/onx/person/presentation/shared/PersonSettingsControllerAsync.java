package de.braretix.onx.person.presentation.shared;

/**
 * The person settings service, as the client calls it.
 */
public interface PersonSettingsControllerAsync {
}
