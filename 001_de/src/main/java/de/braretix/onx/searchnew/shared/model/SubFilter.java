package de.braretix.onx.searchnew.shared.model;

/**
 * A condition that narrows a search's results further.
 */
public interface SubFilter {
}
