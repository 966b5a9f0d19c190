package de.braretix.onx.calendar.presentation.client;

/**
 * The client factory of the calendar.
 */
public class CalendarClientFactory {
}
