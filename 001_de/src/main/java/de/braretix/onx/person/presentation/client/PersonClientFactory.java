package de.braretix.onx.person.presentation.client;

/**
 * The client factory of the persons.
 */
public class PersonClientFactory {
}
