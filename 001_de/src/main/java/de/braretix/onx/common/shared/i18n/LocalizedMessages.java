package de.braretix.onx.common.shared.i18n;

/**
 * The client's localized messages.
 */
public class LocalizedMessages {
}
