package de.braretix.onx.components.presentation.client.ui;

/**
 * The client's tracking service (Holmes).
 */
public class HolmesService {
}
