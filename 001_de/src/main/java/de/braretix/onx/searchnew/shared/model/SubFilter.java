package de.braretix.onx.searchnew.shared.model;

import java.io.Serializable;

/**
 * A condition that narrows a search's results further.
 */
public interface SubFilter extends Serializable {
}
