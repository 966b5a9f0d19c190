package de.braretix.onx.common.shared.i18n;

/**
 * Formats the client's dates.
 */
public class DateFormatter {
}
